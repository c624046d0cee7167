/*
 * Checks that a token the server refuses ends a request with a toast and sends the user to login
 * for a result. A user with a refused token runs a function-permission search, and the test checks
 * both the toast and that login is started with request code 2018.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.yd.anface.R;
import com.yd.anface.Screens;
import com.yd.anface.application.MyApplication;
import com.yd.anface.bean.User;
import com.yd.anface.ui.activity.LoginActivity;
import com.yd.anface.ui.activity.SearchFunctionPerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** An expired login on any screen. */
@RunWith(RobolectricTestRunner.class)
public class StringCallbackTest {

    @Test
    public void anExpiredTokenSendsTheUserToLogin() throws Exception {
        Screens.startServers();
        User user = new User();
        user.setToken("expired");
        ((MyApplication) RuntimeEnvironment.getApplication()).user = user;
        SearchFunctionPerActivity search = Screens.open(SearchFunctionPerActivity.class, null);
        ((EditText) search.findViewById(R.id.searchEt)).setText("4401");
        Screens.click(search, R.id.searchTv);
        assertTrue(Screens.waitFor(() -> "登录已失效，请重新登录！".equals(Screens.toast())));
        ShadowActivity.IntentForResult login = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(2018, login.requestCode);
    }
}
