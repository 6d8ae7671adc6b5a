package cynoto.android.crowdguard;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.Utilities.AccountManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in server on loopback, which the app reaches through the
 * "server.base.url" setting, talking to it as a client, users registered on it,
 * location fixes, and waiting for web calls while the main looper runs.
 */
public final class TestSupport {

    private static StandInServer server;
    private static final AtomicLong phones = new AtomicLong(System.nanoTime());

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

    /** Sends a request to the stand-in server (token and form may be null) and returns the reply's body, whatever its status. */
    public static String http(String method, String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "bearer " + token);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A phone number, digits only, that no other call in this JVM gives. */
    public static String newPhone() {
        return String.format("4919%09d", phones.getAndIncrement() % 1000000000L);
    }

    /** Registers the phone on the stand-in server; returns its reply to the code check (token and user). */
    public static JSONObject register(String phone) throws Exception {
        http("POST", "/api/auth/send-registration-code", null, "phone=" + phone);
        return new JSONObject(http("POST", "/api/auth/check-registration-code", null,
                "phone=" + phone + "&code=" + server().codeFor(phone) + "&gcm_token=test"));
    }

    /** Registers the phone and stores token and user through AccountManager as RegisterActivity does; returns the token. */
    public static String logIn(String phone) throws Exception {
        JSONObject reply = register(phone);
        AccountManager.getInstance().setToken(reply.getString("token"));
        AccountManager.getInstance().setUser(new Gson().fromJson(reply.getJSONObject("user").toString(), User.class));
        return reply.getString("token");
    }

    /** A GPS fix at that place, taken now. */
    public static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The push token the stand-in server holds for that phone (it has no public reader for it), or null. */
    public static String serverGcmToken(String phone) throws Exception {
        Field users = StandInServer.class.getDeclaredField("usersByPhone");
        users.setAccessible(true);
        StandInServer s = server();
        Object user;
        synchronized (s) {
            user = ((Map<?, ?>) users.get(s)).get(phone);
        }
        if (user == null) return null;
        Field token = user.getClass().getDeclaredField("gcmToken");
        token.setAccessible(true);
        return (String) token.get(user);
    }

    /** The shown TextView under v whose text is exactly text, or null. */
    public static View shownText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Plays the system's part for started services: each start reaches the running instance, a new one after it stopped itself. */
    public static final class Services {
        private final Map<String, ServiceController<?>> running = new HashMap<>();
        private final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

        /** Delivers the app's pending starts of that service and returns the running instance. */
        public <S extends Service> S run(Class<S> type) {
            for (boolean more = true; more; ) {
                more = false;
                for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())) {
                    if (handled.contains(intent) || !type.getName().equals(intent.getComponent().getClassName())) continue;
                    handled.add(intent);
                    more = true;
                    ServiceController<?> service = running.get(type.getName());
                    if (service == null || shadowOf((Service) service.get()).isStoppedBySelf()) {
                        if (service != null) service.destroy();
                        shadowOf(Looper.getMainLooper()).idle();
                        running.put(type.getName(), service = Robolectric.buildService(type, intent).create());
                    }
                    service.withIntent(intent).startCommand(0, handled.size());
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            return type.cast(running.get(type.getName()).get());
        }
    }
}
