package jp.gartador.ujinomori;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import jp.gartador.ujinomori.preferences.AppPreferences;
import stubserver.StampServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in on a copy of its data and the app as a user starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected File dataFile;
    protected StampServer server;
    protected RootActivityImpl activity;

    @Before
    public void startServer() throws Exception {
        // The preferences singleton keeps the first test's context for the whole run.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build it with this test's context.
        instance.set(null, null);
        // Each test gets a fresh copy, so data the server writes doesn't leak into other tests.
        dataFile = dataFile();
        // The port comes from the app's own base URL, so the app reaches this server.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        server = StampServer.start(dataFile, new File("stubs/server/stamp_images"), port);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected File dataFile() throws Exception {
        File copy = File.createTempFile("data", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already made the file.
        Files.copy(new File("stubs/server/data.json").toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    protected JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    protected void writeData(JSONObject data) throws Exception {
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected RootActivityImpl start() {
        // setup() runs onCreate through onResume. The settle lets the config and card answers
        // arrive.
        activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        settle(2000);
        return activity;
    }

    /**
     * Colour 0 is transparent black, so a fully transparent middle pixel reads the same as no
     * image.
     */
    protected static final int NONE = 0;

    protected static int middle(Bitmap bitmap) {
        // For example, a 100x60 image is sampled at (50, 30).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The middle colour of a template image, or of the server image with the given id. */
    protected int colour(Object image) {
        // An Integer names a server image by id. Anything else is a file name inside the copied
        // template folder.
        String path = image instanceof Integer ? "stubs/server/stamp_images/" + image + ".png"
                : activity.getFilesDir() + "/template/" + image;
        return middle(BitmapFactory.decodeFile(path));
    }

    /** The middle colour of the image a view shows, or NONE. */
    protected static int shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Assumes the view holds a BitmapDrawable.
        return drawable == null ? NONE : middle(((BitmapDrawable) drawable).getBitmap());
    }

    /** Lets the server's answers and the app's delayed steps run, for about the given time. */
    protected void settle(long millis) {
        // Runs in 50 ms steps, so the time is rounded up; settle(120) runs 150 ms. The real sleep
        // lets request threads finish, and idleFor runs what they posted.
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
