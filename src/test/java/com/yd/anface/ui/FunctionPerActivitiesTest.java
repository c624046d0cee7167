/*
 * Drives the function-permission screens against servers started before each test, after logging
 * in. The search test runs three queries in turn on one list screen. The first matches nobody. The
 * second has a single hit without a card, which is refused with a dialog. The third has two hits,
 * and opening the second passes that person as a parcelable extra to the info screen. The info
 * test opens that screen with only a card number and checks that the rest comes from the server,
 * then that the card scan starts in edit mode 2 once permissions are granted.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yd.anface.R;
import com.yd.anface.Screens;
import com.yd.anface.bean.FunctionPer;
import com.yd.anface.ui.activity.FunctionPerInfoActivity;
import com.yd.anface.ui.activity.ScanIDCardActivity;
import com.yd.anface.ui.activity.SearchFunctionPerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidSystem;

/** Function-permission people. */
@RunWith(RobolectricTestRunner.class)
public class FunctionPerActivitiesTest {

    /**
     * Servers come first and the login second, because both tests' lookups need a valid token;
     * StringCallbackTest shows what an expired one does.
     */
    @Before
    public void setUp() throws Exception {
        Screens.startServers();
        Screens.login();
    }

    @Test
    public void searchListsPeopleAndOpensThoseWithACard() throws Exception {
        SearchFunctionPerActivity search = Screens.open(SearchFunctionPerActivity.class, null);
        final ListView lv = search.findViewById(R.id.lv);
        ((EditText) search.findViewById(R.id.searchEt)).setText("物业");     // no name or card has it
        Screens.click(search, R.id.searchTv);
        assertTrue(Screens.waitFor(() -> "没有搜索到结果！".equals(Screens.toast())));

        ((EditText) search.findViewById(R.id.searchEt)).setText("周");
        Screens.click(search, R.id.searchTv);
        // Results arrive after the click, so the row count is awaited rather than read right away.
        assertTrue(Screens.waitFor(() -> lv.getAdapter().getCount() == 1));
        lv.performItemClick(null, 0, 0);                                   // 周杰 has no card
        assertEquals("该人员身份信息错误，无法进行信息采集！", Screens.dialogMessage());

        ((EditText) search.findViewById(R.id.searchEt)).setText("4401");
        Screens.click(search, R.id.searchTv);
        assertTrue(Screens.waitFor(() -> lv.getAdapter().getCount() == 2));
        // The row view is built straight from the adapter, so its short-name label can be checked
        // for position 1, the second match, before that same position is clicked.
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("配电房", ((TextView) row.findViewById(R.id.shortNameTv)).getText().toString());
        lv.performItemClick(row, 1, 1);
        FunctionPer person = Screens.started(search, FunctionPerInfoActivity.class).getParcelableExtra("FunctionPer");
        assertEquals("孙丽", person.getRealName());
    }

    @Test
    public void aPersonIsShownAndScannedWithEditType2() throws Exception {
        // Only the card number is set, and the name and collection state checked below come from
        // the server, which is why the bottom bar's visibility is awaited first.
        FunctionPer person = new FunctionPer();
        person.setCardID("440106198803037715");
        final FunctionPerInfoActivity info = Screens.open(FunctionPerInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FunctionPerInfoActivity.class).putExtra("FunctionPer", person));
        assertTrue(Screens.waitFor(() -> info.findViewById(R.id.bottomLl).getVisibility() == View.VISIBLE));
        assertEquals("赵磊", ((TextView) info.findViewById(R.id.trueNameTv)).getText().toString());
        assertEquals("身份证信息未采集", ((TextView) info.findViewById(R.id.cardCollectionTv)).getText().toString());
        Screens.click(info, R.id.scanIDCardTv);
        // The scan screen starts only after this permission request is answered; granting it here
        // is what lets the started intent be read.
        AndroidSystem.answerPermissions(info, true);
        assertEquals("2", Screens.started(info, ScanIDCardActivity.class).getStringExtra("editType"));
    }
}
