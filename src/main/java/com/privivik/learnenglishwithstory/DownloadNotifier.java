/*
 * Posts the download notifications under one fixed id, so the finished one replaces the running
 * one instead of stacking beside it. builder sets up the channel and icon that PlayService2 also
 * uses. The playback notification has a different id, so it shows alongside these.
 */
package com.privivik.learnenglishwithstory;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Notifications for a lesson's audio download: one while it runs, one when it has ended.
 */
public class DownloadNotifier {
    static final String CHANNEL_ID = "lesson_audio";
    private static final int DOWNLOAD_NOTIFICATION_ID = 2;

    private final Context context;

    public DownloadNotifier(Context context) {
        this.context = context;
    }

    public void showProgress() {
        // A maximum of 100 with indeterminate set gives a moving bar with no percentage. Ongoing
        // stops the user from swiping it away while the download runs.
        notify(builder(context).setContentTitle("Download audio").setContentText("Downloading, Please Wait!")
                .setProgress(100, 0, true).setOngoing(true));
    }

    public void showComplete() {
        // Auto-cancel removes it when tapped. Posting it under the same id also drops the ongoing
        // flag of the running notification.
        notify(builder(context).setContentTitle("Download audio").setContentText("Download finished")
                .setAutoCancel(true));
    }

    private void notify(NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
    }

    /**
     * A builder on the app's channel, which is created first where the system has channels.
     */
    static NotificationCompat.Builder builder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists makes no second one, so this runs on every
            // call without piling up channels. Low importance means the notification makes no
            // sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Lesson audio", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play);
    }
}
