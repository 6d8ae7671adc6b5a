/*
 * Launches the app the way the launcher would and follows each screen it starts on its own until
 * none is left, then prints the name of the last screen that stayed open and renders it to
 * target/screen.png. The server is started first, and its address is read from the system property
 * server.base.url. A screen that finishes during create is passed over without its later lifecycle
 * steps.
 */
package cynoto.android.crowdguard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric does the host's part. It starts the stand-in server, launches the
 * launcher activity of a fresh install, follows the screens the app starts itself, prints the
 * screen shown and saves it as target/screen.png. Run it with
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        // The server URL is printed only so the run shows where the app is pointed.
        System.out.println("Stand-in server: " + System.getProperty("server.base.url"));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = null;
        // Ends once a screen starts nothing further; the screen kept in shown is then the last one
        // that did not finish during create.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
            Activity activity = controller.get();
            // A screen that finishes in onCreate only redirects, so it is not taken further
            // through its lifecycle and is not counted as shown.
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                shown = activity;
            }
            // Drains posted work, so screens started from callbacks are recorded before the next
            // started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen shown: " + shown.getClass().getSimpleName());
        View root = shown.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; native graphics mode lets draw() put
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        // try-with-resources closes the file even if compressing fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
