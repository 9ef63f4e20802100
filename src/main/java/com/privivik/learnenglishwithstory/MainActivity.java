/*
 * Hosts the lesson-list fragment directly in the window's content view.
 */
package com.privivik.learnenglishwithstory;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privivik.learnenglishwithstory.fragment.FragmentListLessonLearnEnglishWithStoryNho;

/**
 * The launcher: shows the list of lessons.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second list over the first. DeviceTest.lessonList reads that list as the
        // content view's first child.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentListLessonLearnEnglishWithStoryNho())
                    .commit();
        }
    }
}
