/*
 * Posts a notification when the broadcast arrives, reading icon, id, title and text from extras
 * whose keys are the app's package name plus a suffix. Tapping the notification launches the app's
 * launch activity and removes the notification.
 */
package com.obvovel.alralio.timealarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public class TimeAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
        // PendingIntent, updated in place.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // For the package "com.obvovel.alralio" the key is "com.obvovel.alralio.smallicon"; a
        // missing int extra gives 0.
        int smallIcon = intent.getIntExtra(context.getPackageName() + ".smallicon", 0);
        int notificationId = intent.getIntExtra(context.getPackageName() + ".notificationid", 0);
        String contentTitle = intent.getStringExtra(context.getPackageName() + ".contenttitle");
        String contentText = intent.getStringExtra(context.getPackageName() + ".contenttext");

        // Posting with an id already shown replaces that notification, so alarms sent without an
        // id overwrite each other under id 0.
        mgr.notify(notificationId, new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pi)
                .build());
    }
}
