package com.ralsalia.simplelauncher.easymode.unread;

import android.service.notification.NotificationListenerService;
import android.support.v4.app.NotificationManagerCompat;

import com.ralsalia.simplelauncher.SimpleLauncherApplication;

/**
 * The service the system binds once the user grants notification access in settings.
 */
public class NotificationListener extends NotificationListenerService {

    public static boolean isNotificationAccessEnabled() {
        SimpleLauncherApplication app = SimpleLauncherApplication.getInstance();
        return NotificationManagerCompat.getEnabledListenerPackages(app).contains(app.getPackageName());
    }
}
