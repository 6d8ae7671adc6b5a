/*
 * Robolectric tests of MapsActivity's alarm flow against the server started through TestSupport.
 * Each test logs in a fresh phone, opens the map with a GPS fix at 52.5,13.25, drags the help
 * button onto a target, then checks toasts, the countdown, which buttons show, SMS, calls and what
 * the server's active-emergency endpoint reports. Web work runs on AsyncTask's pool, so settle()
 * waits for it and drains the main looper before results are read. CountdownManager is a
 * singleton, so setUp and tearDown both finish it to keep one test's countdown out of the next.
 */
package cynoto.android.crowdguard;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cynoto.android.crowdguard.Modules.User;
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
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static cynoto.android.crowdguard.TestSupport.fix;
import static cynoto.android.crowdguard.TestSupport.http;
import static cynoto.android.crowdguard.TestSupport.logIn;
import static cynoto.android.crowdguard.TestSupport.newPhone;
import static cynoto.android.crowdguard.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Raising the alarm by drag and drop, and stopping one's own alarm with the passcode. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;
    /**
     * Session token for the fresh phone, sent with every direct http call to the server.
     */
    private String token;

    /**
     * The server is started once for the whole class, before any test logs in against it.
     */
    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void setUp() throws Exception {
        // Ends any countdown an earlier test left running on the shared singleton before this
        // test's screen registers with it.
        CountdownManager.getInstance().finish();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix is what the tests later read back as the emergency location "52.5,13.25", in
        // the server reply and in the SMS text.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.5, 13.25));
        // Each test gets a new phone, so no active emergency from an earlier test belongs to this
        // user.
        token = logIn(newPhone());
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
        // Lets the map screen's own start-up web calls finish before the test acts.
        settle();
    }

    @After
    public void tearDown() {
        // Stops the countdown so its ticks cannot reach the next test's activity through the
        // singleton.
        CountdownManager.getInstance().finish();
        controller.pause().stop();
    }

    @Test
    public void dragOntoDropTargetRaisesAlarmWithCountdownAndVictimLayout() throws Exception {
        dragAndDropOn(R.id.dragViews);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.alarm_triggered_text)));
        waitFor(() -> shown(R.id.enterPass) != null);
        TextView time = (TextView) shown(R.id.time);
        // Waits for the first shown tick; three more seconds of main-looper time must then take
        // the display from 8 to 5, one step per second.
        waitFor(() -> time.getText().toString().equals("8"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("5", time.getText().toString());

        assertEquals(View.VISIBLE, view(R.id.stop).getVisibility());
        assertEquals(View.GONE, view(R.id.helpMe).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.heartBeat).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.police).getVisibility());
        assertEquals(View.GONE, view(R.id.dangeredLocation).getVisibility());
        // Checked on the server itself, so the alarm must have been posted and marked as this
        // user's own.
        JSONObject active = new JSONObject(http("GET", "/api/emergencies/active-emergency", token, null));
        assertTrue(active.getBoolean("active") && active.getBoolean("mine"));
        assertEquals("52.5,13.25", active.getJSONObject("emergency").getString("location"));

        // The police button calls the default number, as the user has none.
        view(R.id.police).performClick();
        // The number is built as "tel:+" plus the police_number resource, the fallback when the
        // user stored none.
        assertEquals("tel:+" + app.getString(R.string.police_number), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void dropOnCancelViewOnlySaysSo() throws Exception {
        dragAndDropOn(R.id.cancel_alarm_view);
        assertEquals(app.getString(R.string.alarm_cancel), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(View.VISIBLE, view(R.id.helpMe).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.dragViews).getVisibility());
        // A drop on the cancel view must leave the server with no active emergency.
        assertFalse(new JSONObject(http("GET", "/api/emergencies/active-emergency", token, null)).getBoolean("active"));
    }

    @Test
    public void offlineDropTextsFirstRelativeAndCallsPoliceButNoSmsInDemoMode() throws Exception {
        storeRelatives("4915100000001", "4915100000002");
        // A null active network makes the app see no connection, so the offline path is taken.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        dragAndDropOn(R.id.dragViews);
        // Only the last sent message is checked, and its address must be the first relative; the
        // text must end in " Location : " and the fix.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("4915100000001", sms.getDestinationAddress());
        assertEquals(app.getString(R.string.relative_in_danger_sms) + " Location : 52.5,13.25", sms.getText());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+" + app.getString(R.string.police_number), call.getDataString());

        // Demo mode: no SMS, and the police call goes to the demo number.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // From here on demo mode is set, so the second drop must send no SMS and dial the demo
        // number instead.
        AccountManager.setDemoMode(true);
        dragAndDropOn(R.id.dragViews);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals("tel:+49000", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void dropWithLocationOffAsksToTurnItOnAndTextsRelative() throws Exception {
        storeRelatives("4915100000003");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);

        dragAndDropOn(R.id.dragViews);
        // With location switched off, a view with the turn-on-location text must be shown, and the
        // relative must still get an SMS.
        assertNotNull(shownText(app.getString(R.string.turn_on_location_text)));
        assertEquals("4915100000003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        settle();
        // No emergency may reach the server while location is off.
        assertFalse(new JSONObject(http("GET", "/api/emergencies/active-emergency", token, null)).getBoolean("active"));
    }

    @Test
    public void rightPasscodeFromCountdownLinkEndsCountdownAndCancelsAlarm() throws Exception {
        dragAndDropOn(R.id.dragViews);
        waitFor(() -> shown(R.id.enterPass) != null);

        // Opens the keypad from the countdown dialog; the countdown dialog must then be gone.
        shown(R.id.enterPass).performClick();
        waitFor(() -> shown(R.id.mainDialButton0) != null);
        assertNull(shown(R.id.enterPass));
        TextView password = (TextView) shown(R.id.password);
        // Digits 0, 0, 7 followed by delete must leave "00", which shows that delete removes only
        // the last digit.
        for (int id : new int[]{R.id.mainDialButton0, R.id.mainDialButton0, R.id.mainDialButton7, R.id.delete}) {
            shown(id).performClick();
        }
        assertEquals("00", password.getText().toString());
        // The two further zeros complete the entry, after which the test expects the countdown
        // stopped, the help layout back and no emergency either locally or on the server.
        shown(R.id.mainDialButton0).performClick();
        shown(R.id.mainDialButton0).performClick();

        waitFor(() -> view(R.id.helpMe).getVisibility() == View.VISIBLE);
        assertFalse(CountdownManager.getInstance().timeIsTicking);
        assertEquals(View.GONE, view(R.id.stop).getVisibility());
        assertNull(AccountManager.getEmergency());
        assertFalse(new JSONObject(http("GET", "/api/emergencies/active-emergency", token, null)).getBoolean("active"));
    }

    @Test
    public void countdownEndKeepsVictimLayoutAndWrongPasscodeKeepsAlarm() throws Exception {
        dragAndDropOn(R.id.dragViews);
        waitFor(() -> shown(R.id.enterPass) != null);
        // Ten seconds is more than the 8 shown at the start, so the countdown has run out and its
        // dialog has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shown(R.id.enterPass));
        assertFalse(CountdownManager.getInstance().timeIsTicking);
        assertEquals(View.VISIBLE, view(R.id.stop).getVisibility());

        view(R.id.stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Typing 1234 must leave the alarm active on the server, so this entry does not end it.
        for (int id : new int[]{R.id.mainDialButton1, R.id.mainDialButton2, R.id.mainDialButton3, R.id.mainDialButton4}) {
            shown(id).performClick();
        }
        settle();
        assertEquals("1234", ((TextView) shown(R.id.password)).getText().toString());
        assertTrue(new JSONObject(http("GET", "/api/emergencies/active-emergency", token, null)).getBoolean("active"));

        // Back closes the keypad; with the countdown over, no countdown dialog comes back.
        shown(R.id.back).performClick();
        // A second of looper time gives the keypad's closing any delayed steps it needs before the
        // check that nothing reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shown(R.id.mainDialButton1));
        assertNull(shown(R.id.enterPass));
        assertEquals(View.VISIBLE, view(R.id.stop).getVisibility());
    }

    @Test
    public void countdownListenersMayRegisterRestartAndFinishFromTheirCallbacks() {
        CountdownManager countdown = CountdownManager.getInstance();
        // Single-element arrays let the anonymous listener change the counts, since captured
        // locals must be effectively final.
        int[] ticks = {0}, ends = {0};
        countdown.addOnCountdownListener(new CountdownManager.OnCountdownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks are counted only during the second run, after the first finish; the third
                // such tick ends that run from inside the callback.
                if (ends[0] == 1 && ++ticks[0] == 3) countdown.finish();
            }

            @Override
            public void onFinishTimer() {
                // Only on the first finish does the listener register itself again and start a 5 s
                // run, so the callbacks must be allowed to change the listener list and restart
                // the countdown.
                if (++ends[0] == 1) {
                    countdown.addOnCountdownListener(this);
                    countdown.start(5000);
                }
            }
        });
        countdown.start(1000);
        // The 5 s second run cannot end on its own within these 2 s, so ends reaching 2 means
        // finish() called from onTick must report onFinishTimer, and no third run starts because
        // ends is then 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ticks[0]);
        assertEquals(2, ends[0]);
        assertFalse(countdown.timeIsTicking);
    }

    // ---------------------------------------------------------------- helpers

    /** A press on the help button, then the drag start and the drop Android delivers through the window. */
    private void dragAndDropOn(int targetId) {
        View helpMe = view(R.id.helpMe);
        long now = SystemClock.uptimeMillis();
        // The ACTION_DOWN at (10,10) must be consumed and must reveal the drop targets before any
        // drag event is sent.
        assertTrue(helpMe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(View.VISIBLE, view(R.id.dragViews).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        // The target's window position is where the drop lands; adding 2 px puts the point just
        // inside its top-left corner.
        view(targetId).getLocationInWindow(at);
        // Both events are sent to the decor view, so the window's own hit test picks the target,
        // and both carry the help button as local state.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(helpMe).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(at[0] + 2).setY(at[1] + 2).setLocalState(helpMe).build());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** The shown view with that id in the activity's window (dialogs included), or null. */
    private View shown(int id) {
        View v = activity.getWindow().getDecorView().findViewById(id);
        // isShown is false if the view or any ancestor is hidden or detached, so views of closed
        // dialogs count as absent.
        return v != null && v.isShown() ? v : null;
    }

    private View shownText(String text) {
        return TestSupport.shownText(activity.getWindow().getDecorView(), text);
    }

    /** Lets running web tasks finish and delivers their results. */
    private static void settle() {
        // The cast holds for the pool AsyncTask provides; the idle check needs both no running
        // task and an empty queue, since a queued task has not started yet.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Runs the onPostExecute callbacks the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeRelatives(String... phones) {
        // The relatives are replaced, not added to, and the user is stored back through setUser so
        // the app reads the new list.
        User user = AccountManager.getInstance().getUser();
        user.relatives = new java.util.ArrayList<>();
        for (String phone : phones) {
            User relative = new User();
            relative.phone = phone;
            user.relatives.add(relative);
        }
        AccountManager.getInstance().setUser(user);
    }
}
