/*
 * Robolectric tests of Utils.showAlert and Utils.showAppSettings on a bare activity. Press shows
 * an alert and checks its title, its message and that it cannot be cancelled. It then clicks one
 * button, runs the main looper and returns every message logged under the "Unity" tag. That log is
 * not cleared between presses in one test, so a second press returns both answers. The tests show
 * that the positive button answers 1, the negative answers 2, a null text hides its button, and
 * the settings intent points at this package.
 */
package com.alralio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The Unity game's alert and its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    private Activity activity;

    @Before
    public void StartActivity()
    {
        // A fresh activity is built for every test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the alert, presses the button, and gives what Unity received. */
    private List<String> Press(String ok, String cancel, int button)
    {
        Utils.showAlert(activity, "Title", "Message", ok, cancel, "Menu", "OnAnswer");
        final AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(button).performClick();
        // Whatever the click posts runs only when the main looper is idled, so this must come
        // before the dialog and the log are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        final List<String> received = new ArrayList<>();
        // This reads the whole "Unity" log of the test, not only the messages from this press.
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            received.add(item.msg);
        return received;
    }

    @Test
    public void OkAndCancelAnswerUnity()
    {
        assertEquals("[Menu.OnAnswer(1)]", Press("OK", "Cancel", DialogInterface.BUTTON_POSITIVE).toString());
        // The first answer is still in the log, so the list holds both: 1 from the positive press,
        // then 2 from the negative one.
        assertEquals("[Menu.OnAnswer(1), Menu.OnAnswer(2)]", Press("OK", "Cancel", DialogInterface.BUTTON_NEGATIVE).toString());
        final AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void NullTextLeavesTheButtonOut()
    {
        assertEquals("[Menu.OnAnswer(2)]", Press(null, "Cancel", DialogInterface.BUTTON_NEGATIVE).toString());
        final AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        // With a null text the positive button still exists but is GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void AppSettingsShowThisPackage()
    {
        Utils.showAppSettings(activity);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent's data is "package:" followed by the activity's package name.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), intent.getData());
    }
}
