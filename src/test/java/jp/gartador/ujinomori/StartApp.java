/*
 * Runs the app once against the shipped data and reports what a user first sees. A permission
 * asked within the first two seconds is granted, and a pause and resume lets the app act on the
 * grant. The latest alert and toast are printed, and the decor view is drawn into a bitmap saved
 * as PNG. Nothing is asserted, so the run passes unless something throws.
 */
package jp.gartador.ujinomori;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: the app against the server stand-in on its shipped data, stubs/server/data.json.
 * A permission the app asks for is granted, as a user would; the alerts and toasts shown are
 * printed, and a picture of the first screen is written to target/start-screen.png.
 */
public class StartApp extends AppTestBase {

    @Override
    protected File dataFile() {
        // The path is relative to the working directory, so the run must start from the project
        // root.
        return new File("stubs/server/data.json");
    }

    @Test
    public void startAndPicture() throws Exception {
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        activity = controller.get();
        settle(2000);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("Permission asked: " + Arrays.toString(asked.requestedPermissions));
            // Grants exactly what was asked; the pause and resume that follow give the app a
            // chance to react before the screen is captured.
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            controller.pause().resume();
            settle(1000);
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null) {
            System.out.println("Alert: " + shadowOf(alert).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws on a zero width or
        // height, so this relies on setup() and settle having laid the window out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws; PNG is lossless, so
        // the quality value 100 has no effect.
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + file);
    }
}
