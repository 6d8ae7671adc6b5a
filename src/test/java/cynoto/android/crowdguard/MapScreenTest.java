/*
 * Checks the layout MapsActivity picks at start-up from location services and from the stored
 * emergency, with each test logging in a fresh phone on the shared test server. setUp grants
 * location permissions, turns location and GPS on and sets a last fix at 52.5,13.25, which the
 * first test expects as the only marker and as the camera target; single tests then turn location
 * off or store a joined emergency before start(). start() builds the activity and waits until the
 * map exists and the AsyncTask pool is idle, so that work the screen starts in the background has
 * finished before any assertion. The drawer test draws frames so the slide animation can complete,
 * and reads the demo row and the bar colour through small helpers.
 */
package cynoto.android.crowdguard;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.CountdownManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static cynoto.android.crowdguard.TestSupport.fix;
import static cynoto.android.crowdguard.TestSupport.http;
import static cynoto.android.crowdguard.TestSupport.logIn;
import static cynoto.android.crowdguard.TestSupport.newPhone;
import static cynoto.android.crowdguard.TestSupport.shownText;
import static cynoto.android.crowdguard.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen, and the layout it picks from location services and the stored emergency. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the same application that setUp and the shadows use, so fixes and enabled flags
     * set here reach the activity.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        // Finishes any countdown left by an earlier test before this one builds a screen.
        CountdownManager.getInstance().finish();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.5, 13.25));
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before start(), so there is nothing to pause.
        if (controller != null) controller.pause().stop();
    }

    @Test
    public void mapMarksLastLocationAndMyLocationButtonFollowsNewFix() throws Exception {
        logIn(newPhone());
        start();
        GoogleMap map = activity.googleMap;
        // One marker at the last fix, with the camera centred on it at zoom 15.
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(52.5, 13.25), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(52.5, 13.25), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        shadowOf(locationManager).simulateLocation(fix(48.25, 11.5));
        shadowOf(Looper.getMainLooper()).idle();
        // After a new fix the earlier marker is removed and none is added, yet the my-location
        // button still moves the camera to 48.25,11.5.
        assertTrue(map.getMarkers().isEmpty());
        activity.findViewById(R.id.myLocation).performClick();
        assertEquals(new LatLng(48.25, 11.5), map.getCameraPosition().target);
    }

    @Test
    public void menuTogglesDrawerAndDemoRowTogglesFlagBarAndRow() throws Exception {
        logIn(newPhone());
        start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.menu).performClick();
        frames();
        // The drawer opens by animation, so frames() must run before isDrawerOpen reports true.
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(app.getString(R.string.drawer_demo_mode_inactive), demoRowText(list));
        // Row 0 is the demo-mode row; one tap turns demo mode on and a second turns it off, each
        // time changing the row text, the bar colour and the demo label in the bar.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AccountManager.getDemoMode());
        assertEquals(app.getString(R.string.drawer_demo_mode_active), demoRowText(list));
        assertEquals(app.getColor(R.color.bar_demo), barColor());
        assertNotNull(shownText(activity.findViewById(R.id.actionBarLayout), app.getString(R.string.demo_mode_on_text)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.demo_mode_on_text)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AccountManager.getDemoMode());
        assertEquals(app.getString(R.string.drawer_demo_mode_inactive), demoRowText(list));
        assertEquals(app.getColor(R.color.bar_blue), barColor());
        // With demo mode off, the label is no longer found among the bar's shown views.
        assertNull(shownText(activity.findViewById(R.id.actionBarLayout), app.getString(R.string.demo_mode_on_text)));

        activity.findViewById(R.id.menu).performClick();
        frames();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void locationOffDisablesHelpButtonPaintsBarRedAndAsksToTurnItOn() throws Exception {
        logIn(newPhone());
        shadowOf(locationManager).setLocationEnabled(false);
        start();
        View helpMe = activity.findViewById(R.id.helpMe);
        assertEquals(View.VISIBLE, helpMe.getVisibility());
        // With location off the help button stays visible but disabled, and the bar's background
        // is a plain ColorDrawable in red rather than the GradientDrawable that barColor() reads.
        assertFalse(helpMe.isEnabled());
        assertEquals(app.getColor(R.color.red),
                ((ColorDrawable) activity.findViewById(R.id.actionBarLayout).getBackground()).getColor());
        assertNotNull(shownText(activity.getWindow().getDecorView(), app.getString(R.string.turn_on_location_text)));
    }

    @Test
    public void joinedEmergencyOfAnotherUserShowsHelperLayout() throws Exception {
        String victim = logIn(newPhone());
        // Another phone owns the emergency; the helper joins it, and the join response, stored as
        // the emergency, is what the screen starts from.
        String id = new JSONObject(http("POST", "/api/emergencies/create", victim,
                "location=52.5,13.25&state=strong&countdown=10000&timeout=1800000")).getString("id");
        String helper = logIn(newPhone());
        AccountManager.setEmergency(new Gson().fromJson(http("POST", "/api/emergencies/join/" + id, helper, ""), Emergency.class));
        start();
        // Each helper control must show, and the victim's help button must be gone.
        for (int shownId : new int[]{R.id.stop, R.id.dangeredLocation, R.id.police, R.id.heartBeat}) {
            assertEquals(View.VISIBLE, activity.findViewById(shownId).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.helpMe).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private void start() {
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
        // The cast holds because the platform's AsyncTask pool is a ThreadPoolExecutor, which
        // exposes the active count and the queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait ends only when the map is ready and no background task is running or queued;
        // the idle then runs the results those tasks posted to the main thread.
        waitFor(() -> activity.googleMap != null && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the window now and then for most of a second, as the display would, so the drawer's slide runs. */
    private void frames() {
        // A 480×800 bitmap to draw into; fifteen rounds of 50 ms give 750 ms of looper time, with
        // a draw after each round.
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(screen);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String demoRowText(ListView list) {
        // Reads the first laid-out child of the list, so the drawer's rows must already have been
        // built.
        return ((TextView) list.getChildAt(0).findViewById(R.id.textViewDescription)).getText().toString();
    }

    private int barColor() {
        // The bar's background is a GradientDrawable in the normal and demo states; its colour
        // comes out as a ColorStateList, whose default colour is compared.
        return ((GradientDrawable) activity.findViewById(R.id.actionBarLayout).getBackground()).getColor().getDefaultColor();
    }
}
