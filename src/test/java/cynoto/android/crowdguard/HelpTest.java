/*
 * Walks a helper through an emergency under Robolectric, against the test server that
 * TestSupport.server() starts. setUp registers a victim, has the victim create an emergency at
 * VICTIM, and then logs in a second phone as the helper, the account the app acts as from then on.
 * push() feeds messages through CrowdGuardGcmListenerService and drains the main looper, so
 * started activities, dialogs and toasts can be checked as soon as it returns. A code 1 invitation
 * either opens MapsActivity at once (relative) or first passes through the distance and
 * location-request services that locate() runs; codes 2, 3 and 4 end, update or time out the
 * helper's emergency. Every screen that open() builds is kept so that tearDown can close it before
 * finishing the countdown and timer singletons.
 */
package cynoto.android.crowdguard;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.Services.CalculateDistanceService;
import cynoto.android.crowdguard.Services.RequestLocationService;
import cynoto.android.crowdguard.Services.UpdateLocationService;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.CountdownManager;
import cynoto.android.crowdguard.Utilities.MediaManager;
import cynoto.android.crowdguard.Utilities.TimerManager;
import cynoto.android.crowdguard.WebServices.GetEmergencyMapTask;
import cynoto.android.crowdguard.gcm.CrowdGuardGcmListenerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static cynoto.android.crowdguard.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A helper is invited by push, joins, follows the live map, quits, and gets the end pushes. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    static {
        // Starts the shared server when the class loads, so it is up before setUp sends its first
        // request.
        TestSupport.server();
    }

    /**
     * VICTIM is a "lat,lng" string, the form that both the create call and the invitation push
     * carry; E prefixes every emergency endpoint used below.
     */
    private static final String VICTIM = "52.52,13.405", E = "/api/emergencies/";
    private Application app;
    private LocationManager locations;
    private String victimToken, helperToken, emergencyId;
    /**
     * Screens are kept in the order open() built them; tests reach the first one through
     * screens.get(0) to pause or resume it.
     */
    private final List<ActivityController<MapsActivity>> screens = new ArrayList<>();
    /**
     * run(Class) starts the service of that class that the app asked for and returns it, so tests
     * can inspect its foreground state.
     */
    private final TestSupport.Services services = new TestSupport.Services();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The helper's last fix is 0.0045° of latitude north of VICTIM, about 0.0045 × 111 km ≈
        // 500 m away, so it counts as near.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.5245, 13.405));
        // Static state survives between tests in one process: the location listener list and the
        // MediaManager field are cleared so no earlier test's objects are reached.
        MainApplication.onLocationUpdateFromServiceList.clear();
        MediaManager.instance = null;
        victimToken = register(newPhone()).getString("token");
        // The id is read from the create response and put into every invitation and into every
        // join, map and cancel path below.
        emergencyId = new JSONObject(http("POST", E + "create", victimToken, "location=" + VICTIM + "&countdown=0&timeout=0")).getString("id");
        // The helper logs in last, so the app holds the helper's token; the drop test restores it
        // with setToken after resetting it.
        helperToken = logIn(newPhone());
    }

    @After
    public void tearDown() {
        for (ActivityController<MapsActivity> screen : screens) screen.close();
        // Both singletons keep scheduled work across tests, so they are finished even when a test
        // fails midway.
        CountdownManager.getInstance().finish();
        TimerManager.getInstance().finish();
    }

    @Test
    public void relativeInvitationJoinShowsHelperLayoutAndPlaysAlarm() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 1 so that raising it to the maximum, and the later return to 1, can
        // both be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        push(invitation(true, false));
        // A relative invitation starts MapsActivity without any distance check, so the next
        // started activity is the help screen itself.
        MapsActivity maps = open(shadowOf(app).getNextStartedActivity());
        View decor = maps.getWindow().getDecorView();
        assertTrue(shows(decor, app.getString(R.string.help_invitation_title_relative)));
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.relative_in_danger), R.id.message));
        TestSupport.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // A second alarm overlaps the first; the restore at the end must bring back the volume
        // from before the first alarm, not the maximum the second one found.
        MediaManager.getInstance(app).playSound(MediaManager.ALARM1);

        // Accepting the invitation joins the emergency, which swaps in the helper layout with the
        // stop button and the victim-location button.
        click(decor, app.getString(R.string.help_invitation_ok));
        TestSupport.waitFor(() -> maps.findViewById(R.id.stop).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, maps.findViewById(R.id.dangeredLocation).getVisibility());
        // "mine" is false because the emergency belongs to the victim; the helper has only joined
        // it.
        assertFalse(new JSONObject(http("GET", E + "active-emergency", helperToken, null)).getBoolean("mine"));
        TestSupport.waitFor(() -> !shows(decor, app.getString(R.string.help_invitation_title_relative)));
        // the volume from before the first of the two alarms comes back after the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void liveMapTimerKeepsTickingWhenAListenerIsAddedDuringATick() throws Exception {
        // The first listener holds the timer inside a tick until the second one is added, or until
        // 500 ms pass, so the add happens while listeners are being called; ticked shows that
        // later ticks still run and reach the newcomer.
        CountDownLatch inTick = new CountDownLatch(1), added = new CountDownLatch(1), ticked = new CountDownLatch(1);
        TimerManager.getInstance().start(50);
        TimerManager.getInstance().addOnTimerTickListener(() -> {
            inTick.countDown();
            try {
                added.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(inTick.await(5, TimeUnit.SECONDS));
        TimerManager.getInstance().addOnTimerTickListener(ticked::countDown);
        added.countDown();
        assertTrue(ticked.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void nearbyInvitationGoesThroughDistanceAndCancelCloses() throws Exception {
        push(invitation(false, false));
        // The fix is the same point as in setUp, about 500 m from the victim, so the distance
        // check passes and the help screen is started.
        locate(52.5245, 13.405);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent carries the emergency id from the push, which the screen needs in
        // order to show that invitation.
        assertEquals(emergencyId, started.getStringExtra("emergencyId"));
        MapsActivity maps = open(started);
        assertTrue(shows(maps.getWindow().getDecorView(), app.getString(R.string.help_invitation_title)));
        click(maps.getWindow().getDecorView(), app.getString(R.string.help_invitation_cancel));
        assertTrue(maps.isFinishing());
    }

    @Test
    public void distanceRuleUsesMaxDistanceOrTheDemoDistance() throws Exception {
        push(invitation(false, false));
        // 52.56 lies 0.04° north of the victim, about 4.4 km, which is beyond the normal limit: no
        // screen is started.
        locate(52.56, 13.405);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With demo mode on and the push marked as a demo, the same 4.4 km fix is within the demo
        // distance and opens the invitation dialog.
        AccountManager.setDemoMode(true);
        push(invitation(false, true));
        locate(52.56, 13.405);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("openHelpInvitationDialog", false));
    }

    @Test
    public void pushIsDroppedWhenNotRegisteredOrDemoFlagDiffers() throws Exception {
        // Without a stored token the helper counts as not registered, so the listener drops the
        // push before starting anything.
        AccountManager.getInstance().resetToken();
        push(invitation(true, false));
        assertNull(shadowOf(app).getNextStartedActivity());

        AccountManager.getInstance().setToken(helperToken);
        // The token is back, but the push is marked as a demo while the app's mode differs, so it
        // is dropped as well.
        push(invitation(true, true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void helperQuitsThroughCancelHelpDialog() throws Exception {
        MapsActivity maps = openAsJoinedHelper();
        // Stop asks for confirmation first; only OK leaves the emergency, after which the layout
        // falls back to the help button and the server shows no active emergency.
        maps.findViewById(R.id.stop).performClick();
        View decor = maps.getWindow().getDecorView();
        assertTrue(shows(decor, app.getString(R.string.cancel_invitation_title)));
        click(decor, app.getString(R.string.ok));
        TestSupport.waitFor(() -> maps.findViewById(R.id.helpMe).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, maps.findViewById(R.id.stop).getVisibility());
        assertFalse(new JSONObject(http("GET", E + "active-emergency", helperToken, null)).getBoolean("active"));
    }

    @Test
    public void liveMapSendsPositionRedrawsMarkersAndEndsOnCode2() throws Exception {
        // A second helper joins and reports 52.53,13.41, so the map has a marker besides the
        // victim's at 52.52.
        JSONObject other = register(newPhone());
        http("POST", E + "join/" + emergencyId, other.getString("token"), "");
        http("POST", E + "map/" + emergencyId, other.getString("token"), "_method=PUT&location=52.53,13.41");
        MapsActivity maps = openAsJoinedHelper();
        UpdateLocationService service = services.run(UpdateLocationService.class);
        // The live-map service runs in the foreground, so it must have posted a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        GoogleMap map = maps.googleMap;
        TestSupport.waitFor(() -> markerAt(map, 52.52) && markerAt(map, 52.53));
        JSONObject helpers = new JSONObject(http("GET", E + "active-emergency", victimToken, null)).getJSONObject("emergency");
        // The victim's view lists this helper at "52.5245,13.405", the last fix from setUp, which
        // shows that the service sent the helper's position.
        assertTrue(helpers.getJSONArray("helpers").toString().contains("\"52.5245,13.405\""));
        maps.findViewById(R.id.dangeredLocation).performClick();
        // Tapping the victim-location button moves the camera onto VICTIM's latitude.
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-9);

        // well into the emergency the service still runs: a new position reaches the server, and
        // the emergency that comes back redraws the markers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(locations).simulateLocation(fix(52.526, 13.405));
        http("POST", E + "map/" + emergencyId, other.getString("token"), "_method=PUT&location=52.54,13.41");
        TestSupport.waitFor(() -> markerAt(map, 52.54) && http("GET", E + "active-emergency", victimToken, null).contains("\"52.526,13.405\""));

        // back on the map screen, its new start keeps the service past the first start's timeout
        screens.get(0).pause().resume();
        services.run(UpdateLocationService.class);
        // After the earlier 12 s, the second start comes at about 12 s; idling for the timeout
        // minus 6 s ends at 6 s past the first start's timeout but 6 s before the second's, so the
        // service must still run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.update_location_to_server_timeout) - 6000));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Once the victim cancels on the server, the live map ends: the layout goes back, the
        // service leaves the foreground and the stored emergency is cleared.
        http("POST", E + "cancel/" + emergencyId, victimToken, "");
        TestSupport.waitFor(() -> maps.findViewById(R.id.helpMe).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(AccountManager.getEmergency());
    }

    @Test
    public void liveMapEndsWhenTheServerSaysTheEmergencyFinished() throws Exception {
        MapsActivity maps = openAsJoinedHelper();
        UpdateLocationService service = services.run(UpdateLocationService.class);
        // Takes the helper's current emergency from the server and marks it finished, so the only
        // change the service sees is that flag.
        String finished = new JSONObject(http("GET", E + "active-emergency", helperToken, null)).getJSONObject("emergency").put("finished", true).toString();
        // The reply is handed straight to the service's callback as if the map task had returned
        // it; WebServiceRespond is an inner class, so it needs a GetEmergencyMapTask instance as
        // its outer object.
        service.onGetEmergencyMap(new GetEmergencyMapTask(service).new WebServiceRespond(true, finished, null), new Gson().fromJson(finished, Emergency.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountManager.getEmergency());
        assertEquals(View.VISIBLE, maps.findViewById(R.id.helpMe).getVisibility());
    }

    @Test
    public void liveMapServiceStoppedWhileConnectingRequestsNoLocations() {
        // a sticky restart with no emergency stops itself and is destroyed before its reconnect is through
        ServiceController<UpdateLocationService> controller = Robolectric.buildService(UpdateLocationService.class).create();
        // A null intent with start id 1 is what a sticky restart delivers.
        controller.get().onStartCommand(null, 0, 1);
        controller.destroy();
        // Draining the looper lets any work the service had posted run after destroy; none of it
        // may leave a location listener registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pushCodesUpdateCancelAndTimeOut() throws Exception {
        MapsActivity maps = openAsJoinedHelper();
        // The victim moves to 52.521,13.406; the server's updated emergency becomes the body of
        // the code 3 push.
        JSONObject moved = new JSONObject(http("POST", E + "map/" + emergencyId, victimToken, "_method=PUT&location=52.521,13.406"));
        push(new JSONObject().put("code", 3).put("emergency", moved).toString());
        TestSupport.waitFor(() -> markerAt(maps.googleMap, 52.521));

        // Code 2 while the screen is in front shows the cancelled dialog in place and brings back
        // the help button.
        push("{\"code\":2}");
        assertTrue(shows(maps.getWindow().getDecorView(), app.getString(R.string.alarm_canceled_by_victim_title)));
        assertEquals(View.VISIBLE, maps.findViewById(R.id.helpMe).getVisibility());

        Emergency emergency = new Gson().fromJson(moved.toString(), Emergency.class);
        // The emergency is stored again so that the timeout push finds one to clear.
        AccountManager.setEmergency(emergency);
        push("{\"code\":4}");
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.push_notification_emergency_timeout), R.id.message));
        assertNull(AccountManager.getEmergency());

        // With the screen paused, a code 2 push cannot reach it; a new MapsActivity is started
        // instead, with the code as an extra, and that screen shows the cancelled dialog.
        screens.get(0).pause();
        AccountManager.setEmergency(emergency);
        push("{\"code\":2}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("code", -1));
        MapsActivity reopened = open(started);
        assertTrue(shows(reopened.getWindow().getDecorView(), app.getString(R.string.alarm_canceled_by_victim_title)));
    }

    /**
     * Joins on the server first, so that the plain MapsActivity loads the joined emergency and
     * switches to the helper layout, which the wait on the stop button confirms.
     */
    private MapsActivity openAsJoinedHelper() throws Exception {
        http("POST", E + "join/" + emergencyId, helperToken, "");
        MapsActivity maps = open(new Intent(app, MapsActivity.class));
        TestSupport.waitFor(() -> maps.findViewById(R.id.stop).getVisibility() == View.VISIBLE);
        return maps;
    }

    private MapsActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // stored.
        screens.add(Robolectric.buildActivity(MapsActivity.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return screens.get(screens.size() - 1).get();
    }

    private String invitation(boolean relative, boolean demo) throws Exception {
        // Code 1 is the invitation; relative skips the distance check and demo must match the
        // app's mode, as the tests above show.
        return new JSONObject().put("code", 1).put("location", VICTIM).put("emergency_id", emergencyId)
                .put("demo", demo).put("relative", relative).toString();
    }

    /** A push message as the push service hands it over: an intent to the listener, handled off the main thread. */
    private void push(String message) {
        Intent intent = new Intent(app, CrowdGuardGcmListenerService.class).putExtra("from", "sender").putExtra("message", message);
        // The extras match what the listener reads; startCommand(0, 1) hands the intent over as
        // start id 1.
        Service listener = Robolectric.buildService(CrowdGuardGcmListenerService.class, intent).create().startCommand(0, 1).get();
        // The listener stopping itself marks the end of its off-main-thread handling; the idle
        // that follows runs whatever that handling posted to the main thread.
        TestSupport.waitFor(() -> shadowOf(listener).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the distance service the push started, then its location request, and gives it a fix there. */
    private void locate(double lat, double lng) {
        // The push only asked for the distance service; running it leads to the location request,
        // whose service is run next so there is a listener for the simulated fix.
        services.run(CalculateDistanceService.class);
        services.run(RequestLocationService.class);
        shadowOf(locations).simulateLocation(fix(lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean markerAt(GoogleMap map, double lat) {
        // Compares only latitude, within 1e-9; every position the tests check differs from the
        // others in latitude.
        return map.getMarkers().stream().anyMatch(marker -> Math.abs(marker.getPosition().latitude - lat) < 1e-9);
    }

    private static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    private static void click(View root, String text) {
        // Throws NullPointerException when no view shows the text; the idle then runs what the
        // click posted.
        find(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares the String with any CharSequence the view holds, spans included,
        // by characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Depth-first: the first match in child order is returned, and null only when no
            // TextView in the tree shows exactly this text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
