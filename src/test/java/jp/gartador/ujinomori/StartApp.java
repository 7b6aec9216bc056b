package jp.gartador.ujinomori;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: the app against the server stand-in on its shipped data, stubs/server/data.json,
 * with a picture of the first screen written to target/start-screen.png.
 */
public class StartApp extends AppTestBase {

    @Override
    protected File dataFile() {
        return new File("stubs/server/data.json");
    }

    @Test
    public void startAndPicture() throws Exception {
        View screen = start().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + file);
    }
}
