/*
 * Drives the lesson player through Robolectric. Opening a lesson plays its audio at once when the
 * file is already in the lesson folder; otherwise the start button downloads it with a progress
 * dialog and notifications, then plays it. The screen and PlayService2 hold the same media player,
 * so reopening a lesson adopts the one that is playing, and the service's foreground notification
 * carries the lesson title. Other tests cover error alerts for failed downloads and unplayable
 * files, wrap-around next and previous, the seek bar, the red highlight of the spoken segment, the
 * repeat box, the zoom dialog, phone calls and the timing rules of the lesson text.
 */
package com.privivik.learnenglishwithstory;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.privivik.learnenglishwithstory.model.Lesson2;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends DeviceTest {

    private static int imageOf(PlayLearnEnglishWithStoryActivity player, int id) {
        // Gives the drawable resource id the image was set from, so the play or pause state
        // compares with R.drawable ids.
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(PlayLearnEnglishWithStoryActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void lessonOnDiskPlaysAtOnceInTheForegroundServiceAndIsAdoptedWhenReopened() throws Exception {
        onDisk("audio/TheRedBall.wav");
        MainActivity main = startApp();
        PlayLearnEnglishWithStoryActivity player = openLesson(main, 0);

        // Audio already on disk starts playing when the lesson opens, without pressing start;
        // eight seconds show as 00:08.
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_pause, imageOf(player, R.id.start));
        assertEquals("00:08", textOf(player, R.id.timeTotal));
        assertEquals("The Red Ball", PlayService2.getInstance().getLessonTitle());
        // Robolectric only records the service start, so the service is built and started by hand
        // to read the foreground notification it posts.
        Intent started = shadowOf(app).getNextStartedService();
        PlayService2 service = Robolectric.buildService(PlayService2.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("The Red Ball", shadowOf(notification).getContentTitle());

        PlayLearnEnglishWithStoryActivity again = openLesson(main, 0);
        // assertSame shows the reopened screen takes over the running media player instead of
        // making a second one.
        assertSame(player.mediaPlayer, again.mediaPlayer);
    }

    @Test
    public void lessonNotOnDiskDownloadsWithProgressAndNotificationsThenPlays() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        player.findViewById(R.id.start).performClick();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 says Downloading while the file loads and Download finished once playback
        // has begun.
        assertEquals("Downloading, Please Wait!", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        waitFor(() -> player.mediaPlayer.isPlaying());
        assertFalse(progress.isShowing());
        assertEquals("Download finished", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // The relative path resolves against the working directory, so the test runs from the
        // project root; the saved file must match the served one in length, and a .nomedia file is
        // written beside it.
        assertEquals(new File("stubs/hosts/data.example/audio/TheRedBall.wav").length(), lessonFile("TheRedBall.wav").length());
        assertTrue(lessonFile(".nomedia").exists());
        assertEquals("00:08", textOf(player, R.id.timeTotal));
    }

    @Test
    public void offlineTheDownloadAsksForTheNetwork() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        player.findViewById(R.id.start).performClick();
        // Offline the download does not start: an alert asks for the network and no file is made.
        assertEquals("Check your network connection!...", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(lessonFile("TheRedBall.wav").exists());
    }

    @Test
    public void withoutStoragePermissionTheDownloadWaitsForTheGrant() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        player.findViewById(R.id.start).performClick();
        // Pressing start asks for storage permission, and nothing is downloaded until it is
        // granted.
        assertArrayEquals(storage, shadowOf(player).getLastRequestedPermission().requestedPermissions);
        assertFalse(lessonFile("TheRedBall.wav").exists());

        shadowOf(app).grantPermissions(storage);
        // Robolectric does not deliver the grant to the activity, so the callback is called by
        // hand with the activity's own request code.
        player.onRequestPermissionsResult(player.permissionRequestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> player.mediaPlayer.isPlaying());
        assertTrue(lessonFile("TheRedBall.wav").exists());
    }

    private static boolean errorShownAfter(AlertDialog earlier) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing with the earlier alert by identity makes each wait need a new error alert, so
        // one left from the previous step cannot satisfy it.
        return latest != null && latest != earlier && latest.isShowing()
                && "Error loading source.".equals(shadowOf(latest).getMessage());
    }

    @Test
    public void aFailedDownloadSaysSoAndKeepsNoFileWhenTheHostIsUnreachableLacksTheFileOrDrops() {
        unplayable(lessonFile("TheRedBall.wav"));
        unplayable(lessonFile("Missing.wav"));
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        // The first failure drops data.example from the stubs.hosts property so the lesson host is
        // unreachable; finally puts the three-host list back even if the wait fails.
        System.setProperty("stubs.hosts", "glosbe.com,dictionary-api.example");
        try {
            player.findViewById(R.id.start).performClick();
            waitFor(() -> errorShownAfter(null));
        } finally {
            System.setProperty("stubs.hosts", "data.example,glosbe.com,dictionary-api.example");
        }

        AlertDialog unreachable = ShadowAlertDialog.getLatestAlertDialog();
        // The second failure is a lesson whose file the host does not have.
        openOwnLesson("Missing.wav", "Not on the host.").findViewById(R.id.start).performClick();
        waitFor(() -> errorShownAfter(unreachable));

        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        // The third failure sets dropAfter on the hosts, with 0 restored in finally; the last
        // check shows no partial TheRedBall.wav is kept.
        hosts.dropAfter = 1000;
        try {
            openLesson(startApp(), 0).findViewById(R.id.start).performClick();
            waitFor(() -> errorShownAfter(missing));
        } finally {
            hosts.dropAfter = 0;
        }
        assertFalse(lessonFile("TheRedBall.wav").exists());
    }

    /** Opens a lesson of the given audio file and text, as the lesson list would. */
    private PlayLearnEnglishWithStoryActivity openOwnLesson(String fileName, String content) {
        // startApp's result is unused; it runs for the app set-up that opening from the list would
        // follow.
        startApp();
        Intent intent = new Intent(app, PlayLearnEnglishWithStoryActivity.class)
                .putExtra("lesson", new Lesson2("Own", fileName, content, null))
                .putExtra("tenbaihoclon", "Short Stories");
        return Robolectric.buildActivity(PlayLearnEnglishWithStoryActivity.class, intent).setup().get();
    }

    private static void playFor(long millis) {
        // Runs the main looper's tasks due within millis on the paused Robolectric clock,
        // advancing playback and its screen updates by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        onDisk("audio/TheRedBall.wav");
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        // The lesson is already playing, so the first click pauses it and shows the play icon.
        player.findViewById(R.id.start).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play, imageOf(player, R.id.start));
        player.findViewById(R.id.start).performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_pause, imageOf(player, R.id.start));

        player.findViewById(R.id.start).performClick();
        // Reopening a paused lesson keeps it paused with the play icon; one click resumes it.
        PlayLearnEnglishWithStoryActivity reopened = openLesson(startApp(), 0);
        assertEquals(R.drawable.btn_play, imageOf(reopened, R.id.start));
        reopened.findViewById(R.id.start).performClick();
        assertTrue(reopened.mediaPlayer.isPlaying());
    }

    @Test
    public void nextToALessonThePlayerCannotOpenSaysSoAndLeavesTheServiceAlone() throws Exception {
        onDisk("audio/TheRedBall.wav");
        onDisk("stories/ARainyDay.wav");
        // ARainyDay.wav is in the lesson folder but unplayable, so next shows the error alert at
        // once and the service keeps the previous lesson.
        unplayable(lessonFile("ARainyDay.wav"));
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        player.findViewById(R.id.im_next).performClick();
        assertTrue(errorShownAfter(null));
        assertEquals("The Red Ball", PlayService2.getInstance().getLessonTitle());
    }

    @Test
    public void nextAndPreviousWrapAroundAndPlayOrDownload() throws Exception {
        onDisk("audio/TheRedBall.wav");
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);

        // Back from lesson 0 wraps to the last lesson, which is not on disk and is downloaded
        // before it plays.
        player.findViewById(R.id.im_back).performClick();
        assertEquals("Listening Practice Through Dictation 1", player.getSupportActionBar().getTitle());
        assertTrue(textOf(player, R.id.content).startsWith("Listen and write."));
        waitFor(() -> player.mediaPlayer.isPlaying());
        assertTrue(lessonFile("ListeningPracticeThroughDictation1.wav").exists());

        // Next from the last lesson wraps to lesson 0, which plays at once from disk and becomes
        // the service's lesson; the following next downloads A Rainy Day.
        player.findViewById(R.id.im_next).performClick();
        assertEquals("The Red Ball", player.getSupportActionBar().getTitle());
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("The Red Ball", PlayService2.getInstance().getLessonTitle());

        player.findViewById(R.id.im_next).performClick();
        assertEquals("A Rainy Day", player.getSupportActionBar().getTitle());
        waitFor(() -> player.mediaPlayer.isPlaying());
        assertTrue(lessonFile("ARainyDay.wav").exists());
    }

    @Test
    public void seekBarFollowsPlaybackAndSeeksOnRelease() throws Exception {
        onDisk("audio/TheRedBall.wav");
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        playFor(3000);
        SeekBar seekBar = player.findViewById(R.id.seekBar1);
        // After 3000 ms of playback the bar must read above 2000 and at most 3000, allowing its
        // updates to lag the player.
        assertTrue(seekBar.getProgress() > 2000 && seekBar.getProgress() <= 3000);
        assertEquals(player.formatTime(seekBar.getProgress()), textOf(player, R.id.time));

        seekBar.setProgress(6000);
        // setProgress does not fire the touch callbacks, so the release is sent by hand; idle runs
        // any tasks it posted before the position is read.
        player.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6000, player.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void theSegmentBeingSpokenTurnsRed() throws Exception {
        onDisk("audio/TheRedBall.wav");
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        // With segment starts at 0, 2000, 4000 and 6000 ms, 2500 ms falls in segment 1, so only He
        // throws it to his dog. is red.
        playFor(2500);
        Spanned text = (Spanned) ((TextView) player.findViewById(R.id.content)).getText();
        ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(Color.RED, red[0].getForegroundColor());
        assertEquals("He throws it to his dog. ", text.subSequence(text.getSpanStart(red[0]), text.getSpanEnd(red[0])).toString());

        // 4000 ms more brings playback to 6500 ms, in segment 3; the red span moves there rather
        // than being added.
        playFor(4000);
        text = (Spanned) ((TextView) player.findViewById(R.id.content)).getText();
        red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals("They play until the sun goes down.", text.subSequence(text.getSpanStart(red[0]), text.getSpanEnd(red[0])).toString());
    }

    @Test
    public void aLessonWithoutTimestampsShowsItsRawTextUnhighlighted() throws Exception {
        onDisk("audio/TheRedBall.wav");
        // This text has no time tags, so nothing is highlighted while it plays.
        PlayLearnEnglishWithStoryActivity player = openOwnLesson("TheRedBall.wav", "Plain text (no times).");
        playFor(2500);
        Spanned text = (Spanned) ((TextView) player.findViewById(R.id.content)).getText();
        assertEquals("Plain text (no times).", text.toString());
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void repeatSwitchesLoopingAndIsRemembered() throws Exception {
        onDisk("audio/TheRedBall.wav");
        MainActivity main = startApp();
        PlayLearnEnglishWithStoryActivity player = openLesson(main, 0);
        CheckBox repeat = player.findViewById(R.id.playback);
        assertTrue(repeat.isChecked());
        // Repeat starts checked and sets the player looping; unchecking it stops looping.
        assertTrue(player.mediaPlayer.isLooping());
        repeat.performClick();
        assertFalse(player.mediaPlayer.isLooping());

        // Reopening from the same MainActivity shows the box unchecked, so the choice outlives the
        // screen.
        CheckBox reopened = openLesson(main, 0).findViewById(R.id.playback);
        assertFalse(reopened.isChecked());
    }

    @Test
    public void zoomDialogChangesTheTextSizeAndColours() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        TextView content = player.findViewById(R.id.content);
        shadowOf(player).clickMenuItem(R.id.itemZoom);
        Dialog zoom = ShadowDialog.getLatestDialog();
        zoom.findViewById(R.id.btnzoomin).performClick();
        zoom.findViewById(R.id.btnzoomin).performClick();
        // Two zoom-ins give 18 and one zoom-out gives 17, so each step is one unit from a start of
        // 16; the colour button toggles between rgb(162, 168, 155) and black.
        assertEquals(18f, content.getTextSize(), 0.01f);
        zoom.findViewById(R.id.btnzoomout).performClick();
        assertEquals(17f, content.getTextSize(), 0.01f);
        zoom.findViewById(R.id.btnChangeColor).performClick();
        assertEquals(Color.rgb(162, 168, 155), content.getCurrentTextColor());
        zoom.findViewById(R.id.btnChangeColor).performClick();
        assertEquals(Color.BLACK, content.getCurrentTextColor());
    }

    @Test
    public void aPhoneCallPausesThePlayerOfAnOpenScreenOnly() throws Exception {
        onDisk("audio/TheRedBall.wav");
        MainActivity main = startApp();
        shadowOf(lessonList(main)).performItemClick(0);
        // This screen is opened from the list, then paused, stopped and destroyed; a ringing call
        // leaves its player playing.
        ActivityController<PlayLearnEnglishWithStoryActivity> closed = Robolectric.buildActivity(PlayLearnEnglishWithStoryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        closed.pause().stop().destroy();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(closed.get().mediaPlayer.isPlaying());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        PlayLearnEnglishWithStoryActivity player = openLesson(main, 0);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // With a screen open again, the next ringing call pauses its player.
        assertFalse(player.mediaPlayer.isPlaying());
    }

    @Test
    public void backClosesTheDownloadDialogAndReturnsToTheLessonList() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        player.findViewById(R.id.start).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        player.onBackPressed();
        // Back while the download dialog shows closes it and starts MainActivity.
        assertFalse(progress.isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timingRulesOfTheLessonText() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        assertEquals(Arrays.asList(0L, 2000L, 4000L, 6000L), player.timestamps);
        // findSegmentIndex gives the last segment whose start is at or before the position: 1000
        // gives 0, 2000 gives 1, and 7000, past the last start, gives 3.
        assertEquals(0, player.findSegmentIndex(0));
        assertEquals(0, player.findSegmentIndex(1000));
        assertEquals(1, player.findSegmentIndex(2000));
        assertEquals(1, player.findSegmentIndex(3000));
        assertEquals(3, player.findSegmentIndex(6000));
        assertEquals(3, player.findSegmentIndex(7000));
        // getSegmentCharOffset(i) is where segment i ends in the shown text: Tom has a red ball.
        // with its space is 20 characters, and He throws it to his dog. adds 25, giving 45.
        assertEquals(20, player.getSegmentCharOffset(0));
        assertEquals(45, player.getSegmentCharOffset(1));
        // Minutes and seconds take two digits, and an hour goes in front when present: 3725000 ms
        // is 1 h 2 min 5 s.
        assertEquals("01:05", player.formatTime(65000));
        assertEquals("1:02:05", player.formatTime(3725000));

        // Text before the first tag is dropped; [01:23.45] becomes 83450 ms, counting the fraction
        // in hundredths; [ar:someone] and [1] start segments without a time, giving four segments
        // but two timestamps.
        PlayLearnEnglishWithStoryActivity own = openOwnLesson("TheRedBall.wav", "Dropped [01:23.45]One. [ar:someone]Two. [02:00.50]Three. [1]Four.");
        assertEquals(Arrays.asList(83450L, 120500L), own.timestamps);
        assertEquals(Arrays.asList("One. ", "Two. ", "Three. ", "Four."), own.textSegments);
        assertEquals("One. Two. Three. Four.", textOf(own, R.id.content));
        // A position before the first timestamp still gives segment 0.
        assertEquals(0, own.findSegmentIndex(1000));
    }
}
