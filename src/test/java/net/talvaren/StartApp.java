/*
 * Starts the app on an 800x480 dp landscape screen with native graphics, so drawing produces real
 * pixels, and waits for the start check. It then prints either the loaded URL or the popup's
 * message and button, and saves the screen as a PNG.
 */
package net.talvaren;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (README: mvn -q test -Dtest=StartApp), prints what the screen shows and
 * writes a picture of it to target/screen.png. Surefire does not pick this class up by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        AppHost.awaitCheck();

        String url = AppHost.loadedUrl();
        AlertDialog popup = AppHost.dialog();
        // A loaded URL means no popup is expected. Otherwise the popup is read, and this throws if
        // neither is there.
        if (url != null) {
            System.out.println("WebView loads: " + url);
        } else {
            System.out.println("Popup: " + ((TextView) popup.findViewById(android.R.id.message)).getText()
                    + " [" + popup.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after launch, in pixels and in ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The dialog has its own window outside the activity's decor view, so it is drawn
        // separately and centred. For example, a 1600 px screen and a 1000 px popup shift it by
        // 300.
        if (popup != null && popup.isShowing()) {
            View window = popup.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, so the target folder must exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
