/*
 * Drives NFCActiveService through its start actions against the servers Screens starts, checking
 * the finish broadcasts for a refused search, a refused registration and a registration sent
 * without a code.
 */
package com.mellemex.cloud.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.yd.anface.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The NFC licence search and registration, which the activation server refuses. */
@RunWith(RobolectricTestRunner.class)
public class NFCActiveServiceTest {

    @Test
    public void searchAndRegistrationAreRefusedAndACodeIsRequired() throws Exception {
        Screens.startServers();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.startService(new Intent(app, NFCActiveService.class).setAction("com.mellemex.cloud.NFC_SEARCH"));
        Intent search = Screens.broadcast("com.mellemex.cloud.NFC_SEARCH_FINISH");
        // The default of true means the assertion passes only if the result extra is present and
        // false.
        assertFalse(search.getBooleanExtra("NFC_SEARCH_RESULT", true));
        assertEquals("该设备未激活NFC读卡授权", search.getStringExtra("ERROR_MESSAGE"));

        app.startService(new Intent(app, NFCActiveService.class).setAction("com.mellemex.cloud.NFC_REGISTER")
                .putExtra("ACTIVE_CODE", "ABCD-1234"));
        Intent register = Screens.broadcast("com.mellemex.cloud.NFC_REGISTER_FINISH");
        assertFalse(register.getBooleanExtra("NFC_REGISTER_RESULT", true));
        // The message is the server's refusal text for this code, carried in ERROR_MESSAGE.
        assertEquals("激活码无效", register.getStringExtra("ERROR_MESSAGE"));

        // An intent without ACTIVE_CODE still ends with a finish broadcast, whose message names
        // the missing extra.
        app.startService(new Intent(app, NFCActiveService.class).setAction("com.mellemex.cloud.NFC_REGISTER"));
        assertEquals("缺少ACTIVE_CODE", Screens.broadcast("com.mellemex.cloud.NFC_REGISTER_FINISH").getStringExtra("ERROR_MESSAGE"));
    }
}
