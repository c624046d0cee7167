/*
 * Checks the login screen's input checks, a refused login and a successful one, against servers
 * started before each test. Each attempt goes through fill, which sets both fields, optionally
 * picks a role and taps the login button. A success closes the screen, starts the main page and
 * keeps the same token both in the application and in the saved user info. A fresh login screen
 * then uses that saved info to prefill the name and the role.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioGroup;

import com.yd.anface.R;
import com.yd.anface.Screens;
import com.yd.anface.application.MyApplication;
import com.yd.anface.ui.activity.LoginActivity;
import com.yd.anface.ui.activity.MainActivity;
import com.yd.anface.util.AppConFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Screens.startServers();
        login = Screens.open(LoginActivity.class, null);
    }

    /**
     * A role of 0 leaves the radio group untouched so no role is chosen; any other value is a
     * radio-button id such as R.id.rb2.
     */
    private void fill(String name, String password, int role) throws InterruptedException {
        ((EditText) login.findViewById(R.id.userNameEt)).setText(name);
        ((EditText) login.findViewById(R.id.userPwdEt)).setText(password);
        if (role != 0) {
            ((RadioGroup) login.findViewById(R.id.rg)).check(role);
        }
        Screens.click(login, R.id.loginBtn);
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        // The refusals come in the order name, password, role, so each call here is stopped at the
        // first value it lacks.
        fill("", "", 0);
        assertEquals("请输入用户名！", Screens.toast());
        // A password of a single space is refused just like an empty one.
        fill("admin", " ", 0);
        assertEquals("请输入密码！", Screens.toast());
        fill("admin", "admin123", 0);
        assertEquals("请选择登录身份！", Screens.toast());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        fill("admin", "123456", R.id.rb2);
        assertTrue(Screens.waitFor(() -> Screens.toast() != null));
        assertEquals("用户名、密码或登录身份错误！", Screens.toast());
        // After a refusal the screen stays open so the user can try again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void successOpensTheMainPageAndKeepsTheLogin() throws Exception {
        fill("admin", "admin123", R.id.rb2);
        assertTrue(Screens.waitFor(() -> login.isFinishing()));
        assertNotNull(Screens.started(login, MainActivity.class));
        String token = ((MyApplication) RuntimeEnvironment.getApplication()).user.getToken();
        assertEquals(32, token.length());
        assertEquals(token, new AppConFileUtil(RuntimeEnvironment.getApplication()).getUserInfo().getToken());

        // A second login screen reads the saved login back, so the name and role come prefilled.
        LoginActivity again = Screens.open(LoginActivity.class, null);
        assertEquals("admin", ((EditText) again.findViewById(R.id.userNameEt)).getText().toString());
        assertEquals(R.id.rb2, ((RadioGroup) again.findViewById(R.id.rg)).getCheckedRadioButtonId());
    }
}
