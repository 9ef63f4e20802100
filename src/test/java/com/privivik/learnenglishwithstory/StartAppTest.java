/*
 * Checks that the lesson list shows The Red Ball and that opening its first row gives a player
 * titled after it and showing the full story text.
 */
package com.privivik.learnenglishwithstory;

import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start, as the launcher opens it: the lesson list, then the first lesson. It prints
 * what each screen shows.
 */
public class StartAppTest extends DeviceTest {

    @Test
    public void startShowsTheLessonsAndOpensTheFirst() {
        MainActivity main = startApp();
        List<String> list = visibleTexts(main.getWindow().getDecorView());
        // The printed lists only help reading test output; the asserts alone decide pass or fail.
        System.out.println("Lesson list: " + list);
        assertTrue(list.contains("The Red Ball"));

        PlayLearnEnglishWithStoryActivity player = openLesson(main, 0);
        System.out.println("Player: " + visibleTexts(player.getWindow().getDecorView()));
        assertEquals("The Red Ball", player.getSupportActionBar().getTitle());
        // The whole text is compared, so any change to the lesson's wording or to how its segments
        // are joined fails here.
        assertEquals("Tom has a red ball. He throws it to his dog. The dog brings it back. They play until the sun goes down.",
                ((TextView) player.findViewById(R.id.content)).getText().toString());
    }
}
