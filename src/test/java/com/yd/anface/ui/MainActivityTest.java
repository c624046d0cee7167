/*
 * Tests the main page, which checks for an update when it opens and offers a newer version in a
 * dialog. Accepting the offer downloads the package and hands it to the installer through a view
 * intent with the package-archive type. The two entry rows each open one of the two search
 * screens, and the back key asks for confirmation before finishing.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.yd.anface.R;
import com.yd.anface.Screens;
import com.yd.anface.ui.activity.MainActivity;
import com.yd.anface.ui.activity.SearchFunctionPerActivity;
import com.yd.anface.ui.activity.SearchPointPerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main page, its update check and its entries. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Screens.startServers();
        main = Screens.open(MainActivity.class, null);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // The offer appears only after the update check answers, so any dialog message is awaited
        // before the title and text are read.
        assertTrue(Screens.waitFor(() -> Screens.dialogMessage() != null));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString().contains("1.1"));
        assertTrue(Screens.dialogMessage().contains("优化读卡速度"));
        Screens.tapDialog(DialogInterface.BUTTON_POSITIVE);            // 升级
        // The download comes before the installer is started, so the started intent is awaited
        // instead of being read at once.
        assertTrue(Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("download/apk/anface-1.1.apk"));
    }

    @Test
    public void theEntriesOpenTheTwoSearches() throws Exception {
        Screens.click(main, R.id.itemLl1);
        assertNotNull(Screens.started(main, SearchPointPerActivity.class));
        Screens.click(main, R.id.itemLl2);
        assertNotNull(Screens.started(main, SearchFunctionPerActivity.class));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        // Declining the offer closes it without starting a download, so the back key's prompt
        // becomes the next dialog to read.
        Screens.waitFor(() -> Screens.dialogMessage() != null);       // the update offer comes first
        Screens.tapDialog(DialogInterface.BUTTON_NEGATIVE);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("确认退出应用吗？", Screens.dialogMessage());
        Screens.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
