/*
 * Drives the player's word lookup dialog through Robolectric. A tap on a clickable span of the
 * lesson text, of an example or of a meaning, or a tap on the floating button, opens or refills
 * the dialog. The helpers then wait until its loading view is gone and meaning entries exist
 * before reading the visible texts. The tests cover the answers, saving a word so it can be shown
 * offline and listed, the language spinner, the speech engines and the tabs. The hosts flags and
 * the default locale are changed in some tests and put back in finally blocks; the offline network
 * setting is not put back.
 */
package com.privivik.learnenglishwithstory;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.privivik.learnenglishwithstory.dict.ListVocDicLearnEnglishWithStoryActivity;
import com.privivik.learnenglishwithstory.dict.MeaningView;
import com.rey.material.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LookupTest extends DeviceTest {

    /** Taps a word of a text, as LinkMovementMethod does. */
    private static void tapWord(TextView view, String word) {
        // The cast needs spanned text, so plain text fails with ClassCastException rather than the
        // AssertionError below.
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // The match is exact and case-sensitive on the text a span covers, so They and they
            // differ, and only the first matching span is clicked.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word)) {
                span.onClick(view);
                return;
            }
        }
        // Reached only when no span covers exactly the word; the whole text is printed to show how
        // it was split.
        throw new AssertionError("no tappable " + word + " in " + text);
    }

    /** Looks a word of the lesson text up and waits for the dialog's answer. */
    private Dialog lookUp(PlayLearnEnglishWithStoryActivity player, String word) {
        // The click goes straight to the span's onClick, with no touch event or movement method
        // involved.
        tapWord(player.findViewById(R.id.content), word);
        return shownDialog();
    }

    private static Dialog shownDialog() {
        // The dialog is fixed before waiting, so the wait watches this dialog even if another
        // appears later; it must already be shown when the tap returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waiting for both a GONE loading view and at least one meaning child means an answer has
        // been laid out; a dialog that never gets a meaning leaves the wait to fail.
        waitFor(() -> dialog.findViewById(R.id.loadingDic).getVisibility() == View.GONE
                && ((LinearLayout) dialog.findViewById(R.id.meaning)).getChildCount() > 0);
        return dialog;
    }

    private static String meanings(Dialog dialog) {
        // List.toString gives the bracketed, comma-separated form such as [dog, an animal ...],
        // which is why the asserts compare strings like that.
        return visibleTexts(dialog.findViewById(R.id.meaning)).toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and meta state are 0, and the event goes to the view itself, so x and y are in
        // the view's own coordinates with no hit testing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void tappingALessonWordShowsItsDictionaryEntryWhilePlaybackPauses() throws Exception {
        // With the audio already on disk the lesson plays on opening, so the test can see the
        // lookup pause it.
        onDisk("audio/TheRedBall.wav");
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        Dialog dialog = lookUp(player, "ball");

        assertEquals("ball", ((EditText) dialog.findViewById(R.id.word)).getText().toString());
        assertEquals("[ball, a round object that children play with, a large formal party with dancing]", meanings(dialog));
        assertTrue(visibleTexts(dialog.findViewById(R.id.examples)).contains("Tom has a red ball."));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pronUsWrapper).getVisibility());
        // A lookup pauses playback, and dismissing the dialog must start it again, which the wait
        // below checks.
        assertFalse(player.mediaPlayer.isPlaying());

        dialog.dismiss();
        waitFor(() -> player.mediaPlayer.isPlaying());
    }

    @Test
    public void floatingButtonOpensAnEmptyLookupOnATapAndMovesOnAStraightDrag() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        View button = player.findViewById(R.id.draggable_view);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText word = dialog.findViewById(R.id.word);
        assertEquals("", word.getText().toString());
        word.setText("dog");
        // shownDialog reads the latest dialog again, so the translate button must answer in a
        // showing dialog with meanings.
        dialog.findViewById(R.id.translate).performClick();
        assertEquals("[dog, an animal that people keep as a pet or to guard a house]", meanings(shownDialog()));
        dialog.dismiss();

        // A drag of 120 pixels straight down from the same start point must move the button by
        // those 120 pixels, and assertSame shows no new dialog was opened.
        float y = button.getY();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 10, 130);
        touch(button, MotionEvent.ACTION_UP, 10, 130);
        assertEquals(y + 120, button.getY(), 0.01f);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void whenTheTranslateApiFailsTheDictionaryApiAndTheWordPageAnswer() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        // With the translate API marked down, other sources must still answer; finally clears the
        // flag even if the lookup fails.
        hosts.translateApiDown = true;
        try {
            assertEquals("[dog, an animal that people keep as a pet or to guard a house]", meanings(lookUp(player, "dog")));
        } finally {
            hosts.translateApiDown = false;
        }
    }

    @Test
    public void whenEverySourceFailsTheUserIsToldSorry() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        // No source has an entry for Tom here, so the lookup ends in the sorry toast instead of
        // meanings.
        tapWord(player.findViewById(R.id.content), "Tom");
        waitFor(() -> "Sorry! Have occurred the problem. Try later".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offlineWithNothingSavedAsksForTheInternet() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        // A null active network is how Robolectric's ConnectivityManager models being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapWord(player.findViewById(R.id.content), "ball");
        // The toast has a custom view, so its message is read from the R.id.text view of its
        // layout.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("Please check your internet!", toast.getText().toString());
    }

    private static int saveIcon(Dialog dialog) {
        // Gives the drawable resource id the save icon was set from, to compare with the favorite
        // drawables.
        return shadowOf(((ImageView) dialog.findViewById(R.id.save)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aSavedWordIsShownOfflineFromTheTableAndCanBeRemovedAndSavedAgain() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        // Save clicks toggle: saved, removed, saved again, so ball ends this phase in the table.
        Dialog dialog = lookUp(player, "ball");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(R.drawable.ic_action_favorite, saveIcon(dialog));
        dialog.findViewById(R.id.save).performClick();
        assertEquals(R.drawable.ic_action_favorite_outline, saveIcon(dialog));
        dialog.findViewById(R.id.save).performClick();
        dialog.dismiss();

        // Offline, ball can come only from the saved table; the two clicks below remove and
        // re-save it so the next lookup finds it again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Dialog offline = lookUp(player, "ball");
        assertTrue(meanings(offline).contains("a round object that children play with"));
        offline.findViewById(R.id.save).performClick();
        offline.findViewById(R.id.save).performClick();
        offline.dismiss();
        Dialog resaved = lookUp(player, "ball");
        assertTrue(meanings(resaved).contains("a round object that children play with"));
        // This click removes ball, as the outline icon shows, so the last offline tap has nothing
        // saved and gets the internet toast.
        resaved.findViewById(R.id.save).performClick();
        assertEquals(R.drawable.ic_action_favorite_outline, saveIcon(resaved));
        resaved.dismiss();
        tapWord(player.findViewById(R.id.content), "ball");
        assertEquals("Please check your internet!", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void theWordListShowsSavedWordsAndTheirStoredCopies() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        // Only They is saved; dog is looked up but not saved, so the list must hold exactly one
        // row.
        lookUp(player, "They").findViewById(R.id.save).performClick();
        Dialog dialog = lookUp(player, "dog");
        dialog.findViewById(R.id.imgWordList).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        ListVocDicLearnEnglishWithStoryActivity list = Robolectric.buildActivity(ListVocDicLearnEnglishWithStoryActivity.class, intent).setup().get();
        // The list is taken as the first child of the content frame, so this breaks if that
        // activity's layout root changes.
        ListView words = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, words.getAdapter().getCount());

        // Offline, the row opens the stored copy of They without the word list button; the save
        // click removes it, so the list empties.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(words).performItemClick(0);
        Dialog stored = shownDialog();
        assertTrue(meanings(stored).contains("people or things already spoken of"));
        assertEquals(View.GONE, stored.findViewById(R.id.imgWordList).getVisibility());
        stored.findViewById(R.id.save).performClick();
        stored.dismiss();
        waitFor(() -> words.getAdapter().getCount() == 0);
    }

    @Test
    public void theLanguageSpinnerStartsOnTheDeviceLanguageAndLooksTheWordUpAgain() {
        // The locale is set before the app starts so the app sees Vietnamese, and restored in
        // finally for later tests.
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("vi", "VN"));
        try {
            PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
            Dialog dialog = lookUp(player, "ball");
            waitFor(() -> meanings(dialog).contains("quả bóng"));
            Spinner language = dialog.findViewById(R.id.chooseLanguage);
            assertEquals(1, language.getSelectedItemPosition());

            language.setSelection(0);
            waitFor(() -> meanings(dialog).startsWith("[ball, a round object"));
            // Choosing a language stores its code under lang and its spinner position under
            // langPos in preferences named after the package.
            assertEquals("en", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("lang", null));
            assertEquals(0, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("langPos", -1));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void wordsOfExamplesAndMeaningsAreLookedUp() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        Dialog dialog = lookUp(player, "dog");
        // A word inside dog's first example is looked up in the same dialog, which the wait on
        // this dialog shows.
        tapWord((TextView) ((LinearLayout) dialog.findViewById(R.id.examples)).getChildAt(0), "ball");
        waitFor(() -> meanings(dialog).startsWith("[ball"));
        MeaningView ball = (MeaningView) ((LinearLayout) dialog.findViewById(R.id.meaning)).getChildAt(0);
        // Child 1 of a MeaningView holds the tappable meaning text; play is a word of ball's first
        // sense.
        tapWord((TextView) ball.getChildAt(1), "play");
        waitFor(() -> meanings(dialog).startsWith("[play"));
    }

    @Test
    public void pronunciationButtonsSpeakTheWord() throws Exception {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        Dialog dialog = lookUp(player, "dog");
        dialog.findViewById(R.id.pronUsAudio).performClick();
        dialog.findViewById(R.id.pronUkAudio).performClick();
        for (String engine : new String[]{"usTts", "ukTts"}) {
            // The engines are private fields of wordLookup read by reflection; renaming usTts or
            // ukTts makes getDeclaredField throw.
            java.lang.reflect.Field field = player.wordLookup.getClass().getDeclaredField(engine);
            field.setAccessible(true);
            assertEquals("dog", shadowOf((TextToSpeech) field.get(player.wordLookup)).getLastSpokenText());
        }
    }

    @Test
    public void tabsSwitchBetweenMeaningsAndExamples() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        Dialog dialog = lookUp(player, "ball");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tabWrapper).getVisibility());
        // Only ACTION_DOWN is sent, so the tabs switch on the touch going down, without an UP or
        // click.
        touch(dialog.findViewById(R.id.tab2), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.GONE, dialog.findViewById(R.id.meaningWrapper).getVisibility());
        touch(dialog.findViewById(R.id.tab1), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.meaningWrapper).getVisibility());
    }

    @Test
    public void entriesWithoutAPhraseOrMeaningsShowWhatTheyHaveAndMeaningOnlyOnesAreCapped() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        Dialog dialog = lookUp(player, "play");
        LinearLayout entries = dialog.findViewById(R.id.meaning);
        // play gives six entries: child 1 shows only a phrase, children 2 and 5 only a meaning.
        assertEquals(6, entries.getChildCount());
        assertEquals("[playing]", visibleTexts(entries.getChildAt(1)).toString());
        assertEquals("[to take part in a game or sport]", visibleTexts(entries.getChildAt(2)).toString());
        assertEquals("[to make a recording start]", visibleTexts(entries.getChildAt(5)).toString());
        assertEquals("[No example found!]", visibleTexts(dialog.findViewById(R.id.examples)).toString());
        // assertNotEquals accepts either GONE or INVISIBLE for the tab row when there are no
        // examples.
        assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.tabWrapper).getVisibility());
    }
}
