package cynoto.android.crowdguard;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in server on loopback, which the app reaches through the
 * "server.base.url" setting, and waiting for web calls while the main looper runs.
 */
public final class TestSupport {

    private static StandInServer server;

    private TestSupport() {
    }

    /** Starts the stand-in server once per JVM; call it before the app's web classes load. */
    public static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("server.base.url", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not reached in time");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
