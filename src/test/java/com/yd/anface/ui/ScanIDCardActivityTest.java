/*
 * Tests the card-scan screen with a simulated Bluetooth reader that is powered on before each test
 * and off after it. Opening the screen shows a device picker that turns Bluetooth on and lists the
 * reader; picking it closes the picker and reveals the scan button. A read through the reader ends
 * in a licence refusal, so the good-read and mismatch tests feed person data straight into the
 * reading service's success callback. The screen is opened for a fixed card number in edit mode 1,
 * and a card read for a different number is refused.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellemex.cloud.common.service.ReadCardService;
import com.mellemex.cloud.common.util.IDCardUtil;
import com.yd.anface.Frames;
import com.yd.anface.R;
import com.yd.anface.Screens;
import com.yd.anface.ui.activity.PointPerInfoActivity;
import com.yd.anface.ui.activity.ScanIDCardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.CardReaderDevice;

/** Connecting a reader, reading an ID card and uploading it. */
@RunWith(RobolectricTestRunner.class)
public class ScanIDCardActivityTest {
    private static final String CARD_ID = "110101199001011237";
    private CardReaderDevice reader;
    private ScanIDCardActivity scan;

    @Before
    public void setUp() throws Exception {
        Screens.startServers();
        Screens.login();
        // Bluetooth starts off so the test can see the picker switch it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The reader is powered on before the screen opens, so the picker's discovery can find it.
        reader = new CardReaderDevice("00:15:83:0C:BF:EB", "MX-IDR 01", "MX2019A0001", new byte[]{1, 2, 3, 4, 5, 6, 7, 8}).powerOn();
        scan = Screens.open(ScanIDCardActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScanIDCardActivity.class)
                .putExtra("IDCard", CARD_ID).putExtra("editType", "1"));
    }

    @After
    public void tearDown() {
        // Each test powers on its own reader, so each one is switched off again here.
        reader.powerOff();
    }

    /**
     * Waits until the picker lists the single reader, then picks it; a successful pick closes the
     * picker.
     */
    private void connectTheReader() throws Exception {
        final Dialog picker = ShadowDialog.getLatestDialog();
        final ListView devices = picker.findViewById(R.id.deviceLv);
        assertTrue(Screens.waitFor(() -> devices.getAdapter().getCount() == 1));
        devices.performItemClick(null, 0, 0);
        assertFalse(picker.isShowing());
    }

    @Test
    public void theDialogTurnsBluetoothOnAndListsEachReaderOnce() throws Exception {
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView devices = picker.findViewById(R.id.deviceLv);
        assertTrue(Screens.waitFor(() -> BluetoothAdapter.getDefaultAdapter().isEnabled() && devices.getAdapter().getCount() == 1));
        // A second found-broadcast for the same address must not add a row, because the list holds
        // each reader once.
        Intent again = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.getAddress()));
        RuntimeEnvironment.getApplication().sendBroadcast(again);
        Screens.waitFor(() -> true);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("MX-IDR 01", ((TextView) devices.getAdapter().getView(0, null, devices)).getText().toString());
        // Refresh discovers again, and the list ends up with the reader once rather than twice.
        Screens.tap(picker.findViewById(R.id.refreshBtn));
        assertTrue(Screens.waitFor(() -> devices.getAdapter().getCount() == 1));
        Screens.tap(picker.findViewById(R.id.closeIv));
        assertFalse(picker.isShowing());
        // Closing the picker without a choice leaves the scan button hidden.
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.startScanTv).getVisibility());
    }

    @Test
    public void aReadEndsInTheLicenceRefusalAndADisconnectHidesTheScan() throws Exception {
        connectTheReader();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.startScanTv).getVisibility());
        Screens.click(scan, R.id.startScanTv);
        assertTrue(Screens.waitFor(() -> "身份信息采集失败！".equals(Screens.dialogMessage())));

        // A disconnect broadcast on its own is enough to show the not-connected label and hide the
        // scan button again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Screens.waitFor(() -> true);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.noConnectTv).getVisibility());
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.startScanTv).getVisibility());
    }

    @Test
    public void behindTheLicenceCheckAGoodReadIsUploadedAndShown() throws Exception {
        // The service is built directly and its success callback gets person data decoded from a
        // frame for the expected card number, so the reader plays no part.
        ReadCardService service = Robolectric.buildService(ReadCardService.class).create().get();
        service.onReadCardSuccess(IDCardUtil.getPersonInfo(Frames.zhangWei(CARD_ID)));
        // the card's data goes to this app alone
        assertEquals("com.yd.anface", Screens.broadcast("com.mellemex.cloud.FINISH_READ_IDCARD").getPackage());
        assertTrue(Screens.waitFor(() -> "身份信息采集成功！".equals(Screens.dialogMessage())));

        // Reopening the person shows what the upload stored: sex, birth date and validity now come
        // from the card that was read.
        final PointPerInfoActivity info = PointPerInfoActivityTest.openPerson(CARD_ID);
        assertTrue(Screens.waitFor(() -> info.findViewById(R.id.contentLl).getVisibility() == View.VISIBLE));
        assertEquals("身份证信息已采集", PointPerInfoActivityTest.text(info, R.id.cardCollectionTv));
        assertEquals("男", PointPerInfoActivityTest.text(info, R.id.sexTv));
        assertEquals("1990/01/01", PointPerInfoActivityTest.text(info, R.id.birthDateTv));
        assertEquals("2015/03/01-2035/03/01", PointPerInfoActivityTest.text(info, R.id.cardValidityTv));
    }

    @Test
    public void aCardOfSomeoneElseOrNoCardIsRefused() throws Exception {
        ReadCardService service = Robolectric.buildService(ReadCardService.class).create().get();
        // A frame for another card number makes the screen report a mismatch, because the data
        // does not belong to the person being collected.
        service.onReadCardSuccess(IDCardUtil.getPersonInfo(Frames.zhangWei("110101199001011000")));
        assertTrue(Screens.waitFor(() -> "证件信息与该人员不匹配，请重新采集！".equals(Screens.dialogMessage())));
        // Null person data is its own case and is reported with a toast rather than a dialog.
        scan.onReadCardSuccess(null);
        assertTrue(Screens.waitFor(() -> "无效的证件信息, 请重新采集！".equals(Screens.toast())));
    }
}
