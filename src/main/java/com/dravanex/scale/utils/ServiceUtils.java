/*
 * Builds a minimal notification for running a service in the foreground, using the app's own icon
 * and fixed text.
 */
package com.dravanex.scale.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;

public class ServiceUtils {

    private static String notificationId = "Service_Id";

    @TargetApi(26)
    public static Notification getNotification(Context context) {
        // This constructor takes a channel id and exists only from API 26, which is why the method
        // carries that annotation.
        Notification.Builder builder = new Notification.Builder(context, notificationId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle("Service")
                .setContentText("Service")
                .setTicker("Service");
        return builder.build();
    }
}
