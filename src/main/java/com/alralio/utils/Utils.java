/*
 * Shows a native alert dialog that cannot be dismissed without a button and reports which button
 * was tapped to a Unity scene object through UnitySendMessage. It also opens the system details
 * page for this app's own package. The two static methods share no state and need no call order.
 */
package com.alralio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class Utils {
    public static void showAlert(Activity activity, String titleLine, String messageLine,
                                 final String ok, final String cancel,
                                 final String gameObject, final String callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(messageLine);
        builder.setTitle(titleLine);
        // Each button is added only when its label is non-null; the positive button sends "1" and
        // the negative sends "2" as the message argument to the callback method on the named
        // object, then closes the dialog.
        if (ok != null)
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    UnityPlayer.UnitySendMessage(gameObject, callback, "1");
                    dialog.cancel();
                }
            });
        if (cancel != null)
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    UnityPlayer.UnitySendMessage(gameObject, callback, "2");
                    dialog.cancel();
                }
            });

        AlertDialog alert = builder.create();
        // Back presses and taps outside cannot close the dialog, so only a tapped button closes
        // it.
        alert.setCancelable(false);
        alert.show();
    }

    public static void showAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:" URI from this app's package name, so the details screen opened is
        // this app's own.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
