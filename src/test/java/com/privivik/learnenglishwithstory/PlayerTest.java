package com.privivik.learnenglishwithstory;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends DeviceTest {

    private static int imageOf(PlayLearnEnglishWithStoryActivity player, int id) {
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

        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_pause, imageOf(player, R.id.start));
        assertEquals("00:08", textOf(player, R.id.timeTotal));
        assertEquals("The Red Ball", PlayService2.getInstance().getLessonTitle());
        Intent started = shadowOf(app).getNextStartedService();
        PlayService2 service = Robolectric.buildService(PlayService2.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("The Red Ball", shadowOf(notification).getContentTitle());

        PlayLearnEnglishWithStoryActivity again = openLesson(main, 0);
        assertSame(player.mediaPlayer, again.mediaPlayer);
    }

    @Test
    public void lessonNotOnDiskDownloadsWithProgressAndNotificationsThenPlays() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        player.findViewById(R.id.start).performClick();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Downloading, Please Wait!", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        waitFor(() -> player.mediaPlayer.isPlaying());
        assertFalse(progress.isShowing());
        assertEquals("Download finished", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        assertEquals(new File("stubs/hosts/data.example/audio/TheRedBall.wav").length(), lessonFile("TheRedBall.wav").length());
        assertTrue(lessonFile(".nomedia").exists());
        assertEquals("00:08", textOf(player, R.id.timeTotal));
    }

    @Test
    public void offlineTheDownloadAsksForTheNetwork() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        player.findViewById(R.id.start).performClick();
        assertEquals("Check your network connection!...", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(lessonFile("TheRedBall.wav").exists());
    }

    @Test
    public void withoutStoragePermissionTheDownloadWaitsForTheGrant() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        player.findViewById(R.id.start).performClick();
        assertArrayEquals(storage, shadowOf(player).getLastRequestedPermission().requestedPermissions);
        assertFalse(lessonFile("TheRedBall.wav").exists());

        shadowOf(app).grantPermissions(storage);
        player.onRequestPermissionsResult(player.permissionRequestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> player.mediaPlayer.isPlaying());
        assertTrue(lessonFile("TheRedBall.wav").exists());
    }

    @Test
    public void aFailedDownloadSaysSo() {
        PlayLearnEnglishWithStoryActivity player = openLesson(startApp(), 0);
        System.setProperty("stubs.hosts", "glosbe.com,dictionary-api.example");
        try {
            player.findViewById(R.id.start).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Error loading source.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        } finally {
            System.setProperty("stubs.hosts", "data.example,glosbe.com,dictionary-api.example");
        }
    }
}
