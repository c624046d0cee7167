/*
 * Runs under Robolectric against the app's own layouts and classes, sharing one application
 * context among the adapters, the saved-login store and the beans' parcel test. Both adapter
 * subclasses leave their convert methods empty, so the layout test checks only which layout each
 * annotation makes the base adapter inflate. The parcel test sends beans through a real Parcel
 * inside an Intent. The callback test opens LoginActivity through Screens.open and reads the
 * activity it starts from Robolectric's shadow.
 */
package com.yd.anface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.widget.FrameLayout;

import com.yd.anface.bean.FunctionPer;
import com.yd.anface.bean.PointGroup;
import com.yd.anface.bean.PointPerInfo;
import com.yd.anface.bean.User;
import com.yd.anface.ui.activity.LoginActivity;
import com.yd.anface.ui.adapter.BaseChildViewHolder;
import com.yd.anface.ui.adapter.BaseExpandableListViewAdapter;
import com.yd.anface.ui.adapter.BaseListViewAdapter;
import com.yd.anface.ui.adapter.BaseViewHolder;
import com.yd.anface.ui.adapter.ChildResId;
import com.yd.anface.ui.adapter.GroupResId;
import com.yd.anface.ui.adapter.ResId;
import com.yd.anface.util.AppConFileUtil;
import com.yd.anface.util.StringCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's rules under its screens: adapter layouts, the saved login, parcels, the expired-login branch. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    /**
     * Created once per test instance; the inner adapters read it through the enclosing instance,
     * which is why they are not static.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The layouts are picked by view type: type 0 takes the first listed and type 1 the second,
     * and even rows are type 0, odd rows type 1.
     */
    @ResId({R.layout.listview_devices_layout, R.layout.listview_point_per_group})
    private class TwoRowTypes extends BaseListViewAdapter<String> {
        TwoRowTypes(List<String> data) {
            super(context, data);
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two layouts listed in @ResId, since getItemViewType only returns 0 or 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position % 2;
        }

        @Override
        public void convert(BaseViewHolder holder, String s, int viewType) {
        }
    }

    /**
     * One layout for group rows and one for child rows, each taken from its annotation; each
     * source holds a single entry, so group 0 and child 0 exist.
     */
    @GroupResId(R.layout.listview_point_per_group)
    @ChildResId(R.layout.listview_point_per_child)
    private class Groups extends BaseExpandableListViewAdapter<String, String> {
        Groups() {
            super(context);
        }

        @Override
        public List<String> getGroupSource() {
            return Collections.singletonList("g");
        }

        @Override
        public List<String> getChildSourceForGroup(int groupPosition) {
            return Collections.singletonList("c");
        }

        @Override
        public void convertGroup(BaseViewHolder holder, String group, boolean isExpanded, int viewType) {
        }

        @Override
        public void convertChild(BaseChildViewHolder holder, String child, boolean isLastChild, int viewType) {
        }
    }

    @Test
    public void adaptersInflateTheLayoutsTheirAnnotationsName() {
        FrameLayout parent = new FrameLayout(context);
        TwoRowTypes rows = new TwoRowTypes(Arrays.asList("a", "b"));
        // With a null convertView each row is inflated fresh, and the returned view carries the id
        // of the chosen layout's root.
        assertEquals(R.id.deviceNameTv, rows.getView(0, null, parent).getId());
        assertEquals(R.id.pointNameTv, rows.getView(1, null, parent).getId());
        Groups groups = new Groups();
        assertEquals(R.id.pointNameTv, groups.getGroupView(0, true, null, parent).getId());
        // For the child row the test looks for a view inside the inflated layout rather than at
        // the root's id.
        assertTrue(groups.getChildView(0, 0, true, null, parent).findViewById(R.id.faceStatusTv) != null);
    }

    @Test
    public void theSavedLoginComesBackUntilItIsCleared() {
        User user = new User();
        user.setToken("t0k3n");
        AppConFileUtil files = new AppConFileUtil(context);
        files.setUserInfo(user);
        assertEquals("t0k3n", files.getUserInfo().getToken());
        // Saving a bare User makes the next read return null, the same as after clearing.
        files.setUserInfo(new User());
        assertNull(files.getUserInfo());
        files.setUserInfo(user);
        // The static clear, given only the context, empties what the instance reads back, so both
        // work on the same store.
        AppConFileUtil.clearUserInfo(context);
        assertNull(files.getUserInfo());
    }

    private static Intent throughAParcel(Intent intent) {
        // Writing leaves the data position at the end, so it is set back to 0 before the Intent is
        // read out, and the recycled parcel is not used again.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void peopleCrossScreensWithEveryFieldInPlace() {
        PointPerInfo person = new PointPerInfo();
        person.setUserNO("1");
        person.setTrueName("2");
        person.setCardID("3");
        person.setFaceAndroid("4");
        person.setPhotoCollection("5");
        person.setFaceIos("6");
        person.setCardCollection("7");
        PointGroup group = new PointGroup();
        group.setPointName("p");
        group.setUserList(new ArrayList<>(Collections.singletonList(person)));
        FunctionPer functionPer = new FunctionPer();
        functionPer.setShortName("a");
        functionPer.setUserNO("b");
        functionPer.setCardID("c");
        functionPer.setRealName("d");
        functionPer.setInputtype("e");

        Intent copy = throughAParcel(new Intent().putExtra("g", group).putExtra("f", functionPer));
        // The test's class loader lets the extras find the app's Parcelable classes when they are
        // read.
        copy.setExtrasClassLoader(getClass().getClassLoader());
        PointGroup g = copy.getParcelableExtra("g");
        PointPerInfo p = g.getUserList().get(0);
        assertEquals("p", g.getPointName());
        // Each field holds a different character, so a field written or read in the wrong order
        // shows up as characters out of place.
        assertEquals("1234567", p.getUserNO() + p.getTrueName() + p.getCardID() + p.getFaceAndroid()
                + p.getPhotoCollection() + p.getFaceIos() + p.getCardCollection());
        FunctionPer f = copy.getParcelableExtra("f");
        assertEquals("abcde", f.getShortName() + f.getUserNO() + f.getCardID() + f.getRealName() + f.getInputtype());
    }

    @Test
    public void onlySuccess2IsAnExpiredLoginAndOtherAnswersReachTheScreen() {
        LoginActivity screen = Screens.open(LoginActivity.class, null);
        final List<String> reached = new ArrayList<>();
        StringCallback callback = new StringCallback(screen) {
            @Override
            public void onResultSuccess(String result) {
                reached.add(result);
            }
        };
        // A string "1" for success and text that is not JSON both reach onResultSuccess.
        callback.onSuccess("{\"success\":\"1\"}");
        callback.onSuccess("not json");
        assertEquals(Arrays.asList("{\"success\":\"1\"}", "not json"), reached);
        // A numeric success of 2 is held back from onResultSuccess, and the open screen instead
        // starts LoginActivity for a result.
        callback.onSuccess("{\"success\":2}");
        assertEquals(2, reached.size());
        assertEquals(LoginActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
