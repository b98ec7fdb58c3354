/*
 * Checks that the TimeAlarm receiver turns a broadcast's package-prefixed extras into a posted
 * notification. The notification must carry that title, text, id and small icon, be cancelled on
 * tap, and open the app's launcher activity.
 */
package com.obvovel.alralio.timealarm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The alarm broadcast becomes a notification that opens the game. */
@RunWith(RobolectricTestRunner.class)
public class TimeAlarmTest
{
    @Test
    public void AlarmPostsTheNotificationThatOpensTheGame()
    {
        final Application context = RuntimeEnvironment.getApplication();
        final String p = context.getPackageName();
        // the host's launcher activity
        final ComponentName launcher = new ComponentName(p, p + ".Game");
        final ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // Registering the activity with a MAIN/LAUNCHER filter lets the package's launcher be
        // resolved, which the last assertion expects the notification to open.
        packages.addActivityIfNotPresent(launcher);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);

        // Each extra's key is the package name plus a suffix; id 7 is the one used below to fetch
        // the notification.
        context.sendBroadcast(new Intent(context, TimeAlarm.class).putExtra(p + ".contenttitle", "Come back")
                .putExtra(p + ".contenttext", "Your reward waits").putExtra(p + ".notificationid", 7)
                .putExtra(p + ".smallicon", android.R.drawable.star_on));
        // The broadcast is delivered on the main looper, which must be idled before the
        // notification exists.
        shadowOf(Looper.getMainLooper()).idle();

        final Notification notification = shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your reward waits", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        // Masking limits the check to the auto-cancel bit, whatever other flags are set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        // getSavedIntent returns the intent the PendingIntent was made from.
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }
}
