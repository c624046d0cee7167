/*
 * Covers the screen for one assembly-point person, which is opened with a parcelable carrying only
 * a card number. The screen fetches the rest from the server and shows it. Its two actions, card
 * scan and face capture, each request permissions first and start their screen only once these are
 * granted. The helpers openPerson and text are shared with the card-scan test, which uses them to
 * check this screen after an upload.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.yd.anface.R;
import com.yd.anface.Screens;
import com.yd.anface.bean.PointPerInfo;
import com.yd.anface.ui.activity.FaceInputActivity;
import com.yd.anface.ui.activity.PointPerInfoActivity;
import com.yd.anface.ui.activity.ScanIDCardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidSystem;

/** An assembly-point person. */
@RunWith(RobolectricTestRunner.class)
public class PointPerInfoActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.startServers();
        Screens.login();
    }

    /**
     * Only the card number is set; a number the server does not know ends in a toast with the
     * bottom bar kept hidden, as anUnknownPersonShowsTheServersMessage checks.
     */
    static PointPerInfoActivity openPerson(String cardId) {
        PointPerInfo person = new PointPerInfo();
        person.setCardID(cardId);
        return Screens.open(PointPerInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PointPerInfoActivity.class).putExtra("PointPerInfo", person));
    }

    static String text(PointPerInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePersonAndOpensTheCardScanAndTheFaceCapture() throws Exception {
        final PointPerInfoActivity info = openPerson("110101199202022341");
        // The content becomes visible only once the server's answer is applied, so every field
        // below is read after this wait.
        assertTrue(Screens.waitFor(() -> info.findViewById(R.id.contentLl).getVisibility() == View.VISIBLE));
        assertEquals("李娜", text(info, R.id.trueNameTv));
        assertEquals("1号集合点", text(info, R.id.pointNameTv));
        assertEquals("身份证信息已采集", text(info, R.id.cardCollectionTv));
        assertEquals("人脸信息未采集", text(info, R.id.faceCollectionTv));
        assertEquals("女", text(info, R.id.sexTv));
        assertEquals("2015/03/01-2035/03/01", text(info, R.id.cardValidityTv));

        Screens.click(info, R.id.scanIDCardTv);
        assertTrue(AndroidSystem.answerPermissions(info, true));
        Intent scan = Screens.started(info, ScanIDCardActivity.class);
        // From this screen the scan starts in edit mode 1 with the card number passed along,
        // whereas the function-permission screen uses mode 2.
        assertEquals("1", scan.getStringExtra("editType"));
        assertEquals("110101199202022341", scan.getStringExtra("IDCard"));

        Screens.click(info, R.id.facePoseTv);
        assertTrue(AndroidSystem.answerPermissions(info, true));
        // Face capture gets the same card number, so both actions work on the person shown.
        assertEquals("110101199202022341", Screens.started(info, FaceInputActivity.class).getStringExtra("IDCard"));
    }

    @Test
    public void anUnknownPersonShowsTheServersMessage() throws Exception {
        final PointPerInfoActivity info = openPerson("000000000000000000");
        assertTrue(Screens.waitFor(() -> Screens.toast() != null));
        assertEquals("没有找到该人员！", Screens.toast());
        assertEquals(View.GONE, info.findViewById(R.id.bottomLl).getVisibility());
    }

    @Test
    public void refusedPermissionsOpenNothing() throws Exception {
        final PointPerInfoActivity info = openPerson("110101199202022341");
        // The result is not asserted; the wait only lets the person load before the face button is
        // tapped.
        Screens.waitFor(() -> info.findViewById(R.id.bottomLl).getVisibility() == View.VISIBLE);
        Screens.click(info, R.id.facePoseTv);
        AndroidSystem.answerPermissions(info, false);
        assertEquals("获取权限失败，无法进行操作！", Screens.toast());
        assertEquals(null, Screens.started(info, FaceInputActivity.class));
    }
}
