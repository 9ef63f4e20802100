/*
 * Holds the player and lesson in static fields that setup fills and that getInstance's object
 * reads, so callers reach them without binding to the running service. onStartCommand puts the
 * service in the foreground with a notification titled by that lesson and built on
 * DownloadNotifier's channel. onDestroy takes that notification down.
 */
package com.privivik.learnenglishwithstory;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.privivik.learnenglishwithstory.model.Lesson2;

/**
 * Keeps lesson playback going in the foreground. The activity hands it the player and the lesson
 * through setup; the service never releases the player, which the activity keeps using.
 */
public class PlayService2 extends Service {
    private static final int NOTIFICATION_ID = 1;

    /**
     * Made with new, not the system-started service. It only reads the static fields, which every
     * instance shares.
     */
    private static final PlayService2 instance = new PlayService2();
    private static MediaPlayer mediaPlayer;
    private static Lesson2 lesson;

    /**
     * What the player and lesson last handed over are read through; never null, even before the
     * service has started.
     */
    public static PlayService2 getInstance() {
        return instance;
    }

    public static void setup(Context context, String path, String folder, MediaPlayer player, int index, Lesson2 lesson) {
        mediaPlayer = player;
        PlayService2.lesson = lesson;
    }

    public String getLessonTitle() {
        // Null until setup has received a lesson, and in that case the notification title is
        // empty.
        return lesson == null ? null : lesson.getTitle();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, DownloadNotifier.builder(this)
                .setContentTitle(getLessonTitle())
                .setContentText("Playing")
                .setOngoing(true)
                .build());
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
