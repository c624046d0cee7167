package com.yd.anface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.widget.EditText;
import android.widget.RadioGroup;

import com.yd.anface.ui.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.AndroidSystem;
import standin.Backend;
import standin.LicenceServers;

/**
 * Test helpers: the stand-ins started and seeded, a logged-in user, and what a user sees and taps.
 */
public class Screens {

    public static void startServers() throws Exception {
        Backend.start();
        LicenceServers.start();
    }

    /** Logs in as a collector through LoginActivity, as a user does. */
    public static void login() throws Exception {
        final LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.userNameEt)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.userPwdEt)).setText("123456");
        ((RadioGroup) login.findViewById(R.id.rg)).check(R.id.rb1);
        click(login, R.id.loginBtn);
        if (!waitFor(() -> login.isFinishing())) {
            throw new AssertionError("login failed: " + toast());
        }
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return AndroidSystem.waitUntil(condition, 10000);
    }

    /** Taps a view; xUtils drops a tap on an @Event view that comes within 300 ms of the last one. */
    public static void click(Activity activity, int id) throws InterruptedException {
        tap(activity.findViewById(id));
    }

    public static void tap(View view) throws InterruptedException {
        Thread.sleep(310);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the newest dialog that is showing, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        View message = dialog.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : null;
    }

    /** Taps the newest dialog's button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    public static void tapDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest broadcast of this action, waiting for it up to 8 seconds, then forgets all; null if none came. */
    public static Intent broadcast(final String action) throws Exception {
        final Intent[] found = new Intent[1];
        AndroidSystem.waitUntil(() -> {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, 8000);
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return found[0];
    }

    /** The first activity of this type that the activity started since the last look, or null. */
    public static Intent started(Activity activity, Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
