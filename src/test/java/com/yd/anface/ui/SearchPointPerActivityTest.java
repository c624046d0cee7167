/*
 * Tests the assembly-point search, whose results are grouped by point in an expandable list with
 * every group expanded. A search starts from the search button or from the keyboard's search
 * action; an empty field and a query without a match each give a toast. Picking a person without a
 * card is refused with a dialog. Picking one with a card opens the person screen, and a RESULT_OK
 * from it clears the list and reruns the search. Opened with the exit flag, the screen asks before
 * leaving the app when back is pressed.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.yd.anface.R;
import com.yd.anface.Screens;
import com.yd.anface.bean.PointPerInfo;
import com.yd.anface.ui.activity.PointPerInfoActivity;
import com.yd.anface.ui.activity.SearchPointPerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Searching assembly-point people. */
@RunWith(RobolectricTestRunner.class)
public class SearchPointPerActivityTest {
    private SearchPointPerActivity search;
    private ExpandableListView elv;

    @Before
    public void setUp() throws Exception {
        Screens.startServers();
        Screens.login();
        search = Screens.open(SearchPointPerActivity.class, null);
        elv = search.findViewById(R.id.elv);
    }

    /**
     * The toast count is noted before the click so the wait ends either when groups appear or when
     * a new toast is shown, which covers both a hit and a miss.
     */
    private void searchFor(String text) throws Exception {
        ((EditText) search.findViewById(R.id.searchEt)).setText(text);
        int toasts = ShadowToast.shownToastCount();
        Screens.click(search, R.id.searchTv);
        Screens.waitFor(() -> elv.getExpandableListAdapter().getGroupCount() > 0 || ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void theKeyboardSearchGroupsPeopleByPointAllExpanded() throws Exception {
        EditText searchEt = search.findViewById(R.id.searchEt);
        searchEt.setText("19");
        // The keyboard's search action starts the same search as the button.
        searchEt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.waitFor(() -> elv.getExpandableListAdapter().getGroupCount() == 2));
        assertEquals(2, elv.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, elv.getExpandableListAdapter().getChildrenCount(1));
        assertTrue(elv.isGroupExpanded(0) && elv.isGroupExpanded(1));
        // Child 1 of group 0 is the second person under the first point; each row labels a person
        // as name, dash, card number.
        TextView row = (TextView) elv.getExpandableListAdapter().getChildView(0, 1, false, null, elv).findViewById(R.id.perNameTv);
        assertEquals("李娜-110101199202022341", row.getText().toString());
    }

    @Test
    public void emptyInputAndUnknownPeopleGiveToasts() throws Exception {
        // With the field empty the refusal is shown at once, so there is nothing to wait for.
        Screens.click(search, R.id.searchTv);
        assertEquals("请输入搜索条件！", Screens.toast());
        searchFor("没有这个人");
        assertEquals("没有搜索到结果！", Screens.toast());
    }

    @Test
    public void aPersonWithoutCardIsRefusedAndOthersOpenAndRefreshOnReturn() throws Exception {
        searchFor("王强");
        // performItemClick takes a flat position across group and child rows, so the packed
        // position of child 0 in group 0 is converted first.
        elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        assertEquals("该人员身份信息错误，无法进行信息采集！", Screens.dialogMessage());
        Screens.tapDialog(DialogInterface.BUTTON_POSITIVE);

        searchFor("张伟");
        elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent opened = Screens.started(search, PointPerInfoActivity.class);
        PointPerInfo person = opened.getParcelableExtra("PointPerInfo");
        assertEquals("110101199001011237", person.getCardID());

        // The person screen's RESULT_OK is what drives the refresh; the check right after it sees
        // the list empty before the rerun's single group arrives.
        shadowOf(search).receiveResult(opened, Activity.RESULT_OK, null);
        assertEquals(0, elv.getExpandableListAdapter().getGroupCount());     // cleared, then searched again
        assertTrue(Screens.waitFor(() -> elv.getExpandableListAdapter().getGroupCount() == 1));
    }

    @Test
    public void withTheExitFlagBackAsksToLeaveTheApp() {
        // The flag's own name serves as its value, and this extra is what makes back open the exit
        // prompt.
        SearchPointPerActivity exitSearch = Screens.open(SearchPointPerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchPointPerActivity.class)
                        .putExtra(SearchPointPerActivity.FLAG_EXIT, SearchPointPerActivity.FLAG_EXIT));
        exitSearch.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("确认退出应用吗？", Screens.dialogMessage());
        Screens.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(exitSearch.isFinishing());
    }
}
