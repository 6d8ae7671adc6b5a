/*
 * Robolectric tests that drive the trigger service with screen off/on broadcasts and strong
 * accelerometer events, then check what follows: vibration length, starts of the location request
 * service, the started map activity, a text to the first relative, or a police call. setUp grants
 * location permission, enables GPS, registers a shadow accelerometer and empties the app's static
 * one-shot location listener list. Most tests call startTrigger first, then feed events, then run
 * the queued RequestLocationService and simulate a fix. Helpers count recorded service starts and
 * read the vibrator shadow after idling the main looper.
 */
package cynoto.android.crowdguard;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.View;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.Services.RequestLocationService;
import cynoto.android.crowdguard.Services.TriggerService;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.CountdownManager;
import cynoto.android.crowdguard.Utilities.TimerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.*;

import static cynoto.android.crowdguard.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background trigger and its restart, with the window rules the trigger rests on. */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    static {
        // Runs once per class, before any test, so that logIn and http have a server to reach.
        TestSupport.server();
    }

    private Application app;
    private LocationManager locations;
    private Sensor accelerometer;
    private final TestSupport.Services services = new TestSupport.Services();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // The list is static and outlives a test, so a listener left by an earlier test could
        // otherwise receive this test's fix.
        MainApplication.onLocationUpdateFromServiceList.clear();
    }

    @After
    public void tearDown() {
        // Ends the countdown and timer singletons so that one started by a trigger can't run on
        // into the next test.
        CountdownManager.getInstance().finish();
        TimerManager.getInstance().finish();
    }

    @Test
    public void screenBurstStartsEmergencyAndOpensCountdownMap() throws Exception {
        String token = logIn(newPhone());
        startTrigger();
        // Five screen events within the window fire the trigger, which is expected to vibrate for
        // 200 ms.
        screenEvents(5);
        assertEquals(200, vibratedMs());
        // Runs the location request the trigger queued; the fix simulated next is what creates the
        // emergency on the server.
        services.run(RequestLocationService.class);
        shadowOf(locations).simulateLocation(fix(52.52, 13.405));
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fromTriggerService", false));
        // The server must list the emergency as the caller's own, with the fix written as
        // "lat,lng".
        JSONObject active = new JSONObject(http("GET", "/api/emergencies/active-emergency", token, null));
        assertTrue(active.getBoolean("mine"));
        assertEquals("52.52,13.405", active.getJSONObject("emergency").getString("location"));

        // Opens MapsActivity with the very intent the service started, so the fromTriggerService
        // extra reaches it.
        try (ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class, started).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(screen.get().getWindow().getDecorView().findViewById(R.id.enterPass));
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.stop).getVisibility());
            assertEquals(500, vibratedMs());
        }
    }

    @Test
    public void shakesWhileServerRefusesTextFirstRelative() throws Exception {
        String token = logIn(newPhone());
        // An emergency created first, with zero countdown and timeout, is expected to make the
        // server refuse the trigger's new one, so the SMS path is taken.
        http("POST", "/api/emergencies/create", token, "location=1,1&countdown=0&timeout=0");
        setRelative("4915199999999");
        startTrigger();
        // Four shakes fire the trigger where screen events need five.
        shakes(4);
        services.run(RequestLocationService.class);
        shadowOf(locations).simulateLocation(fix(52.52, 13.405));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("4915199999999", sms.getLastSentTextMessageParams().getDestinationAddress());
        // The text ends with " : " and the fix as "lat,lng".
        assertTrue(sms.getLastSentTextMessageParams().getText().endsWith(" : 52.52,13.405"));
        assertEquals(1000, vibratedMs());
        // No activity may start, since no emergency was created.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void locationOffAndFailingSmsCallsPolice() {
        // An empty relative phone and both providers off: the test expects a police call instead
        // of any location request.
        AccountManager.getInstance().setToken("t");
        setRelative("");
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startTrigger();
        screenEvents(5);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is "tel:+" followed by the police_number resource.
        assertEquals("tel:+" + app.getString(R.string.police_number), call.getDataString());
        assertEquals(1000, vibratedMs());
        assertEquals(0, started(RequestLocationService.class));
    }

    @Test
    public void onlyEventsWithinTheWindowCountAndABurstFiresOnce() throws Exception {
        AccountManager.getInstance().setToken("t");
        startTrigger();
        screenEvents(4);
        // Waits past the lock-screen window, so the first four events age out and the fifth alone
        // must not fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.lock_screen_trigger_time) + 1));
        screenEvents(1);
        assertEquals(0, started(RequestLocationService.class));
        // That one plus four more makes five within the window: exactly one location request.
        screenEvents(4);
        assertEquals(1, started(RequestLocationService.class));
        // A further event after the burst must not fire again, so the burst's events no longer
        // count.
        screenEvents(1);
        assertEquals(1, started(RequestLocationService.class));

        shakes(3);
        // Three shakes, then a gap longer than the shake window: with the fourth there are four
        // shakes, but not within the window, so the count stays at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.shake_trigger_time) + 1));
        shakes(1);
        assertEquals(1, started(RequestLocationService.class));
    }

    @Test
    public void bootAndDestroyedTriggerStartTheTriggerAgain() {
        // A boot broadcast starts the trigger service once; destroying a created service is
        // expected to start it a second time.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, started(TriggerService.class));
        Robolectric.buildService(TriggerService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, started(TriggerService.class));
    }

    @Test
    public void listenerRegisteredDuringADeliveryGetsTheNextLocationOnly() { // one-shot location listeners
        List<Location> got = new ArrayList<>();
        // The outer listener adds the inner one while fix (1,2) is being delivered; the inner one
        // must not get that fix.
        MainApplication.addOnLocationUpdateFromService(first -> MainApplication.addOnLocationUpdateFromService(got::add));
        MainApplication.updateLocation(fix(1, 2));
        assertTrue(got.isEmpty());
        Location next = fix(3, 4);
        // The inner listener gets (3,4) and is dropped afterwards, so (5,6) never reaches it and
        // the list holds only next.
        MainApplication.updateLocation(next);
        MainApplication.updateLocation(fix(5, 6));
        assertEquals(Collections.singletonList(next), got);
    }

    private void startTrigger() {
        // Robolectric only records startService; services.run then runs that queued start.
        app.startService(new Intent(app, TriggerService.class));
        services.run(TriggerService.class);
    }

    /** Screen off/on broadcasts as the system sends them, each followed by the service start they cause. */
    private void screenEvents(int count) {
        for (int i = 0; i < count; i++) {
            // Alternates off and on, starting with off; the looper is idled so the receiver runs
            // before its service start is run.
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            services.run(TriggerService.class);
        }
    }

    /** Strong accelerometer events, each more than the slop time after the last (real and looper time). */
    private void shakes(int count) throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                // Event timestamps come from System.nanoTime, so a real sleep is needed to space
                // them; idleFor moves the looper clock by the same amount.
                Thread.sleep(TriggerService.SHAKE_SLOP_TIME_MS + 10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TriggerService.SHAKE_SLOP_TIME_MS + 10));
            }
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{40f, 0f, 0f}).setTimestamp(System.nanoTime()).build());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int started(Class<?> type) {
        // Counts every recorded start of the class since the test began, not only new ones.
        return (int) shadowOf(app).getAllStartedServices().stream().filter(i -> type.getName().equals(i.getComponent().getClassName())).count();
    }

    private long vibratedMs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static void setRelative(String phone) {
        // A user with id "1" and one relative; an empty phone gives a relative without a number.
        AccountManager.getInstance().setUser(new Gson().fromJson("{\"id\":\"1\",\"relatives\":[{\"phone\":\"" + phone + "\"}]}", User.class));
    }
}
