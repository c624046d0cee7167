package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.yd.anface.ui.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, the Android host here (README: mvn -q test -Dtest=AppStart):
 * with the backend and licence stand-ins running, it opens the launcher's StartActivity as a user
 * does, allows the permissions it asks for, takes the install-permission notice with "我知道了",
 * and goes on to the screen that follows. It prints that screen's texts and writes its screenshot
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        LicenceServers.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        AndroidSystem.waitUntil(() -> AndroidSystem.answerPermissions(start, true), 5000);
        AndroidSystem.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                || shadowOf(start).peekNextStartedActivity() != null, 5000);
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("[" + start.getClass().getSimpleName() + "] " + texts(notice.getWindow().getDecorView()));
            Button ok = notice.getButton(AlertDialog.BUTTON_NEGATIVE);
            System.out.println("tapping " + ok.getText());
            ok.performClick();
        }
        Intent next = shadowOf(start).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity reached = Robolectric.buildActivity(screen, next).setup().visible().get();
        AndroidSystem.waitUntil(() -> true, 200);
        View root = reached.getWindow().getDecorView();
        System.out.println("[" + screen.getSimpleName() + "] " + texts(root));
        File png = new File(System.getProperty("screen.file", "target/screen.png"));
        screenshot(root, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The texts a user sees: each shown TextView's text, or its hint when empty. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            return text == null || text.length() == 0 ? "" : " | " + text;
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static void screenshot(View root, File png) throws Exception {
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
