/*
 * Drives FaceInputActivity under Robolectric as a logged-in user: the screen is opened with a card
 * number in the IDCard extra, and the start button is tapped. Results are read from what the user
 * sees: the start button's enabled state, the latest toast and the dialog message. Screens.waitFor
 * allows up to ten seconds for results that arrive later. The camera test adds a single camera
 * through ShadowCamera and removes it again in finally.
 */
package com.yd.anface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.yd.anface.R;
import com.yd.anface.Screens;
import com.yd.anface.ui.activity.FaceInputActivity;
import com.yd.anface.ui.activity.PointPerInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.AndroidSystem;

/** Face capture. */
@RunWith(RobolectricTestRunner.class)
public class FaceInputActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test needs a logged-in user, so login runs before each one, after the servers are
        // up.
        Screens.startServers();
        Screens.login();
    }

    private static FaceInputActivity capture(String cardId) throws Exception {
        FaceInputActivity face = Screens.open(FaceInputActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FaceInputActivity.class).putExtra("IDCard", cardId));
        // Surfaces are made for the window's views before start is tapped, and capture returns
        // without waiting for the result.
        AndroidSystem.createSurfaces(face.getWindow().getDecorView());
        Screens.click(face, R.id.startTv);
        return face;
    }

    @Test
    public void thePhotoIsUploadedAndShowsOnThePersonsPage() throws Exception {
        final FaceInputActivity face = capture("320102198507153318");
        // The button is disabled as soon as capture starts, so a second tap cannot start another
        // one.
        assertFalse(face.findViewById(R.id.startTv).isEnabled());
        assertTrue(Screens.waitFor(() -> "面部信息采集成功！".equals(Screens.dialogMessage())));
        Screens.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog closes the screen.
        assertTrue(face.isFinishing());

        final PointPerInfoActivity info = PointPerInfoActivityTest.openPerson("320102198507153318");
        assertTrue(Screens.waitFor(() -> info.findViewById(R.id.contentLl).getVisibility() == View.VISIBLE));
        // The person's page then reports the face as collected.
        assertEquals("人脸信息已采集", PointPerInfoActivityTest.text(info, R.id.faceCollectionTv));
    }

    @Test
    public void aCameraThatWillNotOpenLeavesTheUserToSwitchBack() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());        // a phone with a back camera only
        try {
            final FaceInputActivity face = Screens.open(FaceInputActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), FaceInputActivity.class).putExtra("IDCard", "320102198507153318"));
            AndroidSystem.createSurfaces(face.getWindow().getDecorView());
            Screens.tap(face.findViewById(R.id.toolsTv));               // to the front camera, which is missing
            Screens.click(face, R.id.startTv);
            // Starting with the absent front camera shows the failure toast and re-enables start,
            // so the user can switch cameras and try again.
            assertEquals("面部信息采集失败，请重新采集！", Screens.toast());
            assertTrue(face.findViewById(R.id.startTv).isEnabled());
            Screens.tap(face.findViewById(R.id.toolsTv));               // back again
            Screens.click(face, R.id.startTv);
            assertTrue(Screens.waitFor(() -> "面部信息采集成功！".equals(Screens.dialogMessage())));
        } finally {
            // Cleared so that later tests do not inherit the one-camera setup.
            ShadowCamera.clearCameraInfo();
        }
    }

    @Test
    public void aFailedUploadLetsTheUserTryAgain() throws Exception {
        final FaceInputActivity face = capture("000000000000000000");
        // With this card number the upload fails; start becomes enabled again, and the toast asks
        // the user to capture again.
        assertTrue(Screens.waitFor(() -> face.findViewById(R.id.startTv).isEnabled()));
        assertEquals("面部信息采集失败，请重新采集！", Screens.toast());
    }
}
