/*
 * Robolectric tests of the map screen's side drawer, of logout, of how an "Unauthorized." server
 * reply is handled with and without a map screen, and of the location permission dialogs. Every
 * screen is opened through show(), which records its controller so closeScreens can wait for
 * pending AsyncTask web calls, then pause, stop and destroy each screen. Before each test, the
 * static MapsActivity.instance is cleared and the GPS provider is enabled. Permission prompts are
 * answered by building the result intent the system would return and passing it to the activity.
 */
package cynoto.android.crowdguard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.Utilities.AccountManager;

import static cynoto.android.crowdguard.TestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, logout and the unauthorized reply, and the location permission. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The same phone is logged in by several tests; the drawer's profile row must show it.
     */
    private static final String PHONE = "4915112345678";
    /**
     * Every controller opened through show(), torn down after each test.
     */
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    @Before
    public void clearStaleMapScreen() {
        MapsActivity.instance = null; // a static left by an earlier test's screen
        // The GPS provider is enabled so the map screen finds a provider on start.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void closeScreens() {
        // Let the web calls the screens started come back before the next test.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestSupport.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Each screen is paused, stopped and destroyed, and the looper is drained again to run
        // what destruction posts.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // The controller is recorded before setup() so the teardown still reaches it if setup
        // throws.
        started.add(controller);
        return controller.setup().get();
    }

    private MapsActivity showMap() {
        return show(MapsActivity.class, null);
    }

    private static ListView drawer(Activity maps) {
        return (ListView) maps.findViewById(R.id.left_drawer);
    }

    private static String rowDescription(Activity maps, int row) {
        ListView list = drawer(maps);
        // The adapter builds a fresh row view, so a row can be read whether or not the ListView
        // has laid it out.
        View item = list.getAdapter().getView(row, null, list);
        return ((TextView) item.findViewById(R.id.textViewDescription)).getText().toString();
    }

    /** The shown DialogPlus whose text reads the given string, or null. */
    private static View dialog(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // The match is the dialog's text view; its parent is returned so the dialog's buttons can
        // be found from it by id.
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    private static void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
        // One second of looper time lets any delayed part of the dialog's reaction run before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The next screen started, passing over the system's permission prompt. */
    private static Intent nextStarted(Activity activity) {
        Intent intent;
        // Intents without a component, such as the permission prompt's, are skipped, so the first
        // named screen is returned, or null.
        do intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** The user answers the system's permission prompt. */
    private static void answerPrompt(Activity activity, boolean granted) {
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Permissions are granted on the application as well, so a later permission check agrees
        // with the answer sent.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // The reply carries the requested names together with one result per name, as the system's
        // prompt returns them.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Tutorial again, privacy text in a dialog with Exit, profile and version rows.
    @Test
    public void drawerRowsShowTutorialPrivacyProfileAndVersion() throws Exception {
        logIn(PHONE);
        MapsActivity maps = showMap();
        // Row 6 shows the phone and row 8 the version, read through the adapter's row views.
        assertEquals(PHONE, rowDescription(maps, 6));
        assertEquals("1.0", rowDescription(maps, 8));

        shadowOf(drawer(maps)).performItemClick(5);
        assertEquals(TutorialActivity.class.getName(), nextStarted(maps).getComponent().getClassName());

        shadowOf(drawer(maps)).performItemClick(9);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertNotNull(privacy.findViewById(R.id.t2));
        TextView exit = (TextView) privacy.findViewById(R.id.accept);
        assertEquals(maps.getString(R.string.exit), exit.getText().toString());
        exit.performClick();
        assertFalse(privacy.isShowing());
        // Closing the privacy dialog with Exit must leave the privacy flag unset.
        assertFalse(MainApplication.preferences.getBoolean(MainApplication.PRIVACY_IS_SHOWN, false));
    }

    // Logout row -> dialog -> account cleared -> registration.
    @Test
    public void logoutClearsAccountAndOpensRegistration() throws Exception {
        logIn(PHONE);
        MapsActivity maps = showMap();
        shadowOf(drawer(maps)).performItemClick(10);
        View logout = dialog(maps, R.string.logout_text);
        assertNotNull(logout);
        // Cancel must close the dialog and keep the user registered; only OK logs out.
        click(logout, R.id.cancel);
        assertNull(dialog(maps, R.string.logout_text));
        assertTrue(AccountManager.getInstance().isRegistered());

        shadowOf(drawer(maps)).performItemClick(10);
        click(dialog(maps, R.string.logout_text), R.id.ok);
        assertFalse(AccountManager.getInstance().isRegistered());
        assertNull(AccountManager.getInstance().getUser());
        assertTrue(maps.isFinishing());
        assertEquals(RegisterActivity.class.getName(), nextStarted(maps).getComponent().getClassName());
    }

    // The server answers "Unauthorized." to the map screen's own call -> logged out -> registration.
    @Test
    public void unauthorizedReplyOnMapScreenLogsOut() throws Exception {
        logIn(PHONE);
        // The server does not know this token, so the map screen's own call on start is answered
        // "Unauthorized.".
        AccountManager.getInstance().setToken("unknown-token");
        final MapsActivity maps = showMap();
        // The logout happens after the web call returns, so the test waits for it rather than
        // checking at once.
        TestSupport.waitFor(() -> !AccountManager.getInstance().isRegistered());
        assertNull(AccountManager.getInstance().getUser());
        Intent intent = nextStarted(maps);
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        // The registration screen must be started with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // BaseTask rule: with no map screen shown, "Unauthorized." goes to the caller as an error, no logout.
    @Test
    public void unauthorizedReplyWithoutMapScreenIsAnError() throws Exception {
        logIn(PHONE);
        AccountManager.getInstance().setToken("unknown-token");
        User user = AccountManager.getInstance().getUser();
        User relative = new User();
        relative.id = "99";
        relative.phone = "4917000000";
        // One relative is stored so the profile list has a row whose delete button sends a request
        // with the bad token.
        user.relatives = new ArrayList<>(Collections.singletonList(relative));
        AccountManager.getInstance().setUser(user);

        Activity relatives = show(EditProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("layoutState", 0));
        ListView list = (ListView) relatives.findViewById(R.id.listView);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // The toast comes from the web call's result, so the test waits for it.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(relatives.getString(R.string.server_error), message.getText().toString());
        // The token left unchanged and no screen started show that no logout happened while
        // MapsActivity.instance is null.
        assertEquals("unknown-token", AccountManager.getInstance().getToken());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // Rationale dialog first; its OK asks for the permission; granted -> map set up.
    @Test
    public void permissionRationaleThenGrantSetsUpMap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        logIn(PHONE);
        MapsActivity maps = showMap();
        View why = dialog(maps, R.string.explanation_for_permission_text);
        assertNotNull(why);
        assertNull(shadowOf(maps).getLastRequestedPermission());
        click(why, R.id.ok);
        assertNull(dialog(maps, R.string.explanation_for_permission_text));
        // Only the OK on the explanation dialog sends the request, with request code 111.
        assertEquals(111, shadowOf(maps).getLastRequestedPermission().requestCode);

        assertFalse(maps.googleMap.isMyLocationEnabled());
        answerPrompt(maps, true);
        assertNull(dialog(maps, R.string.no_permission_granted_text));
        assertTrue(maps.googleMap.isMyLocationEnabled());

        // a new fix after the grant is where the my-location button goes
        LocationManager locations = (LocationManager) maps.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The simulated fix after the grant is where the my-location button must move the camera,
        // to within 1e-9 degrees of latitude.
        shadowOf(locations).simulateLocation(TestSupport.fix(48.137, 11.575));
        shadowOf(Looper.getMainLooper()).idle();
        maps.findViewById(R.id.myLocation).performClick();
        assertEquals(48.137, maps.googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    // Asked at once; denied -> no-permission dialog, whose OK asks again and Cancel closes the screen.
    @Test
    public void permissionDeniedDialogAsksAgainOrCloses() throws Exception {
        logIn(PHONE);
        MapsActivity maps = showMap();
        // Without the rationale, the map screen requests the permission as soon as it is shown,
        // with code 111.
        ShadowActivity.PermissionsRequest first = shadowOf(maps).getLastRequestedPermission();
        assertEquals(111, first.requestCode);
        assertNull(dialog(maps, R.string.no_permission_granted_text));

        answerPrompt(maps, false);
        click(dialog(maps, R.string.no_permission_granted_text), R.id.ok);
        assertNull(dialog(maps, R.string.no_permission_granted_text));
        // OK on the no-permission dialog must send a new request, not leave the first one as the
        // last.
        assertNotSame(first, shadowOf(maps).getLastRequestedPermission());
        assertEquals(111, shadowOf(maps).getLastRequestedPermission().requestCode);
        assertFalse(maps.isFinishing());

        answerPrompt(maps, false);
        // Cancel after a second denial must close the screen with my-location still off.
        click(dialog(maps, R.string.no_permission_granted_text), R.id.cancel);
        assertTrue(maps.isFinishing());
        assertFalse(maps.googleMap.isMyLocationEnabled());
    }
}
