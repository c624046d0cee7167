/*
 * Tests the start screen, which asks for permissions first and, once they are granted, shows a
 * notice about the permission to install apps from unknown sources. Dismissing the notice starts
 * the login screen, and so does returning from the settings screen the notice can open. Refused
 * permissions finish the start screen without login, and an intent with the exit_system action
 * kills the process during creation.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.yd.anface.Screens;
import com.yd.anface.ui.activity.LoginActivity;
import com.yd.anface.ui.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import standin.AndroidSystem;

/** Opening the app. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void allowedPermissionsAndTheInstallNoticeLeadToLogin() throws Exception {
        StartActivity start = Screens.open(StartActivity.class, null);
        // The permission request is already open once the screen is created, so it can be answered
        // at once.
        assertTrue(AndroidSystem.answerPermissions(start, true));
        assertTrue(Screens.waitFor(() -> Screens.dialogMessage() != null));
        assertTrue(Screens.dialogMessage().contains("安装未知来源应用权限"));
        Screens.tapDialog(DialogInterface.BUTTON_NEGATIVE);            // 我知道了
        assertNotNull(Screens.started(start, LoginActivity.class));
        // Login replaces the start screen, which finishes instead of staying underneath.
        assertTrue(start.isFinishing());
    }

    @Test
    public void theSettingIsOpenedAndLoginFollowsItsReturn() throws Exception {
        StartActivity start = Screens.open(StartActivity.class, null);
        AndroidSystem.answerPermissions(start, true);
        Screens.waitFor(() -> Screens.dialogMessage() != null);
        Screens.tapDialog(DialogInterface.BUTTON_POSITIVE);            // 去设置
        ShadowActivity.IntentForResult setting = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.intent.getAction());
        // The request code marks the return from settings, and any result code, 0 here, leads on
        // to login.
        assertEquals(10086, setting.requestCode);
        shadowOf(start).receiveResult(setting.intent, 0, null);
        assertNotNull(Screens.started(start, LoginActivity.class));
    }

    @Test
    public void refusedPermissionsEndTheApp() throws Exception {
        StartActivity start = Screens.open(StartActivity.class, null);
        AndroidSystem.answerPermissions(start, false);
        Screens.waitFor(() -> true);
        assertTrue(start.isFinishing());
        assertNull(Screens.started(start, LoginActivity.class));
    }

    @Test
    public void anExitIntentEndsTheProcess() {
        // Creating the activity is enough for the exit action to kill the process; it is never
        // started or resumed.
        Robolectric.buildActivity(StartActivity.class, new Intent("exit_system")).create();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
