/*
 * Context wrapper that prepares and posts a low-importance notification on Android 8.0 (API 26)
 * and later. sendNotification first registers channel channel_1 at IMPORTANCE_MIN, then builds a
 * notification on it with default or given text, and posts it under Notification_ID. Posting again
 * under the same ID replaces the earlier notification, and the built Notification is also
 * returned.
 */
package com.dravanex.qnble.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.RequiresApi;

public class NotificationBuild extends ContextWrapper {

  public static final String id = "channel_1";
  public static final String name = "channel_name_1";
  public static final int Notification_ID = 1;

    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_DESC = "notification_desc";

  public NotificationBuild(Context base) {
    super(base);
  }

  private NotificationManager manager;

  /**
   * The NotificationManager is looked up on first use and then cached for this wrapper.
   */
  private NotificationManager getManager() {
    if (manager == null) {
      manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    return manager;
  }

  @RequiresApi(api = 26)
  public Notification.Builder getChannelNotification() {
    // The builder is tied to the channel ID, which must be registered before posting, as
    // sendNotification does. The small icon is the application's icon from its ApplicationInfo.
    Notification.Builder builder = new Notification.Builder(getApplicationContext(), id)
        .setContentTitle("Service")
        .setContentText("Service")
        .setTicker("Service")
        .setSmallIcon(getApplicationInfo().icon)
        //禁用声音，通知震动，使用Ticker滚动提示
        .setDefaults(8)
        //点击通知之后是否自动消失
        .setAutoCancel(true);
    return builder;
  }

    @RequiresApi(api = 26)
    public Notification.Builder getChannelNotification(String title, String content) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setSmallIcon(getApplicationInfo().icon)
                //禁用声音，通知震动，使用Ticker滚动提示
                .setDefaults(8)
                //点击通知之后是否自动消失
                .setAutoCancel(true);
        return builder;
    }


  //创建通知Channel(只针对Android 8.0以上)
  @RequiresApi(api = 26)
  public void createNotificationChannel() {
    String description = "Service";
    // Creating a channel whose ID already exists does not change its importance, so repeating this
    // on every send leaves the first registration's importance in place.
    NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);
    notificationChannel.setDescription(description);
    notificationChannel.enableVibration(false);
    getManager().createNotificationChannel(notificationChannel);
  }

  @RequiresApi(api = 26)
  public void cancelNotification() {

  }

  @RequiresApi(api = 26)
  public Notification sendNotification() {
    createNotificationChannel();
    Notification.Builder builder = getChannelNotification();
    Notification notification = builder.build();
    getManager().notify(Notification_ID, notification);
    return notification;
  }

    @RequiresApi(api = 26)
    public Notification sendNotification(String title, String desc) {
        createNotificationChannel();
        Notification.Builder builder = getChannelNotification(title, desc);
        Notification notification = builder.build();
        getManager().notify(Notification_ID, notification);
        return notification;
    }

}
