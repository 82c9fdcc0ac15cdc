/*
 * Posts notifications on API 26 and later. sendNotification creates the notification channel,
 * builds a notification for that channel, and posts it under a fixed ID through a
 * NotificationManager that is fetched on first use. Both sendNotification overloads share the same
 * channel and ID, so a new post replaces the earlier notification instead of adding another.
 */
package com.dravanex.qnble.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class NotificationBuild extends ContextWrapper {
    /**
     * Channel id used both when creating the channel and when building notifications. The two must
     * match, or the notification has no channel to appear in.
     */
    public static final String id = "channel_1";
    public static final String name = "channel_name_1";
    public static final int Notification_ID = 1;

    public static final String NOTIFICATION_TITLE = "notification_title";

    public static final String NOTIFICATION_DESC = "notification_desc";
    private NotificationManager manager;

    public NotificationBuild(Context base) {
        super(base);
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public void cancelNotification(){
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String title,String desc) {
        // The small icon is taken from the host application's own icon in its ApplicationInfo.
        return new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(title)//设置通知标题
                .setContentText(desc)//设置通知内容
                .setTicker(desc)
                .setSmallIcon(getApplicationInfo().icon)
                .setDefaults(8)//设置通知的提醒方式
                .setAutoCancel(true);//设置通知被点击一次是否取消
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification() {
        // Same builder as the two-argument overload, but with the fixed text Service as title,
        // content and ticker.
        return new Notification.Builder(getApplicationContext(), id)
                .setContentTitle("Service")//设置通知标题
                .setContentText("Service")//设置通知内容
                .setTicker("Service")
                .setSmallIcon(getApplicationInfo().icon)
                .setDefaults(8)//设置通知的提醒方式
                .setAutoCancel(true);//设置通知被点击一次是否取消
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        //创建通知渠道
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);
        // The channel is created at minimum importance with vibration off. Creating it again with
        // the same id does not add a second channel.
        channel.setDescription("Service");
        channel.enableVibration(false);
        // 确保系统创建通知渠道，执行此方法后，可以在应用信息中看到我们创建的渠道
        getManager().createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification sendNotification() {
        // The channel is created before every post, so it already exists even on the very first
        // call.
        createNotificationChannel();
        Notification build = getChannelNotification().build();
        getManager().notify(Notification_ID, build);
        return build;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification sendNotification(String title,String desc) {
        createNotificationChannel();
        Notification build = getChannelNotification(title,desc).build();
        getManager().notify(Notification_ID, build);
        return build;
    }

}
