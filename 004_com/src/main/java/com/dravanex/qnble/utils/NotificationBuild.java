/*
 * Wraps a Context to register a high-importance notification channel and post a fixed notification
 * on it, for Android 8.0 and later. sendNotification drives the sequence: it registers the channel
 * first, because on 8.0+ a notification needs an existing channel, then builds from
 * getChannelNotification and posts.
 */
package com.dravanex.qnble.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Description: 创建notification
 */


public class NotificationBuild extends ContextWrapper {

    /**
     * Shared by the channel created here and the notification builder, so both must name the same
     * channel.
     */
    public static final String id = "channel_1";

    public static final String name = "channel_name_1";

    /**
     * Posting always uses this ID, so each sendNotification replaces the previous notification
     * rather than adding another.
     */
    public static final int Notification_ID = 1;

    private NotificationManager manager;

    public NotificationBuild(Context base) {
        super(base);

    }

    /**
     * Fetched lazily on first use and cached for later calls.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification() {
        // The small icon is the application's icon; on 8.0 and later the channel importance, not
        // setPriority, governs how the notification is shown.
        return new Notification.Builder(getApplicationContext(), id)
                .setContentTitle("Service")
                .setContentText("Service")
                .setTicker("Service")
                .setSmallIcon(getApplicationInfo().icon)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        String description = "Service";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        notificationChannel.setDescription(description);
        getManager().createNotificationChannel(notificationChannel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification sendNotification() {
        // Runs on every call; registering an existing channel ID again does not create a
        // duplicate.
        createNotificationChannel();
        Notification notification = getChannelNotification().build();
        getManager().notify(Notification_ID, notification);
        return notification;
    }

}
