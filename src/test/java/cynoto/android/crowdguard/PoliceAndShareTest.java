/*
 * Tests the police number, the police call and the share rows of the map screen's drawer. openMap
 * grants location permissions, turns GPS on, builds MapsActivity and discards every activity its
 * start launched, so nextStarted() sees only what a later tap starts and can assert that exactly
 * one was started. tapDrawerRow clicks rows by position: the tests use 0 for demo mode, 1 to
 * invite friends, 3 for feedback and 4 for the police-number dialog. The SIM country, set through
 * the telephony shadow, decides which code and number the police dialog shows first, and
 * DialogUtils.countryCodes is emptied before each test so that the dialog fills it again.
 */
package cynoto.android.crowdguard;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.CountdownManager;
import cynoto.android.crowdguard.Utilities.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static cynoto.android.crowdguard.TestSupport.http;
import static cynoto.android.crowdguard.TestSupport.logIn;
import static cynoto.android.crowdguard.TestSupport.newPhone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The police number and police call, inviting friends and feedback, from the map screen. */
@RunWith(RobolectricTestRunner.class)
public class PoliceAndShareTest {

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void freshProcess() { // the country list is static, filled when a dialog first opens
        DialogUtils.countryCodes = new ArrayList<>();
    }

    @After
    public void stopCountdown() {
        // The emergency created in the first test may leave a countdown running, which would carry
        // into the next test.
        CountdownManager.getInstance().finish();
    }

    @Test
    public void policeNumberIsChosenStoredAndCalled() throws Exception {
        String token = logIn(newPhone());
        // Gives the user an own emergency on the server, so the screen loads it and shows the
        // police button.
        http("POST", "/api/emergencies/create", token, "location=52.52,13.40&state=1&countdown=0&timeout=0");
        simCountry("de");
        MapsActivity a = openMap();
        View police = a.findViewById(R.id.police);
        TestSupport.waitFor(() -> police.getVisibility() == View.VISIBLE); // the own alarm, from the server

        police.performClick();
        // Before any number is chosen, the call uses the police_number resource with a leading
        // "+".
        assertEquals("tel:+" + a.getString(R.string.police_number), nextStarted().getDataString());

        tapDrawerRow(a, 4);
        View dialog = policeDialog(a);
        Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each spinner item is a Pair whose first value is the code without "+"; the loop
            // selects the one for "43".
            if (((Pair<String, String>) spinner.getItemAtPosition(i)).first.equals("43")) spinner.setSelection(i);
        }
        // Lets the selection's handling run, which fills the code field with "+43" and the number
        // field with "133".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("+43", text(dialog, R.id.countryCode));
        assertEquals("133", text(dialog, R.id.policePhone));
        dialog.findViewById(R.id.ok).performClick();
        // The stored number joins the code and the number without "+": "43" + "133" gives "43133",
        // and the call adds the "+" back.
        assertEquals("43133", AccountManager.getInstance().getUser().policeNumber);
        police.performClick();
        assertEquals("tel:+43133", nextStarted().getDataString());

        tapDrawerRow(a, 0); // demo mode on
        police.performClick();
        // In demo mode the call goes to +49000 whatever number the user stored.
        assertEquals("tel:+49000", nextStarted().getDataString());
    }

    @Test
    public void policeDialogTakesTheSimCountryElseGermany() throws Exception {
        logIn(newPhone());
        MapsActivity a = openMap();
        // Each row gives a SIM country, the expected code and the expected number; an unknown
        // country ("zz") and an empty one both fall back to +49 and 110.
        String[][] cases = {{"at", "+43", "133"}, {"ch", "+41", "117"}, {"zz", "+49", "110"}, {"", "+49", "110"}};
        for (String[] c : cases) {
            simCountry(c[0]);
            tapDrawerRow(a, 4);
            View dialog = policeDialog(a);
            assertEquals(c[1], text(dialog, R.id.countryCode));
            assertEquals(c[2], text(dialog, R.id.policePhone));
            dialog.findViewById(R.id.cancel).performClick();
            // Lets the cancelled dialog finish closing before the next round opens a new one.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
    }

    @Test
    public void inviteFriendsAndFeedbackOpenChoosers() throws Exception {
        logIn(newPhone());
        MapsActivity a = openMap();
        ResolveInfo mail = sender("com.google.android.gm", "Mail"), chat = sender("org.example.chat", "Chat");
        // Two apps answer plain-text sends, so the feedback chooser has more than one app to
        // offer.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);

        tapDrawerRow(a, 1);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The title extra is read as a CharSequence and turned into a String before it is
        // compared.
        assertEquals(a.getString(R.string.invite_friends_title), chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(a.getString(R.string.invite_friends_content_to_send), share.getStringExtra(Intent.EXTRA_TEXT));

        tapDrawerRow(a, 3);
        chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(a.getString(R.string.feedback_title), chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals(a.getString(R.string.feedback_subject_text), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"contact@feedback.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail intent is aimed at the package of the first sender registered.
        assertEquals("com.google.android.gm", email.getPackage());
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // One extra intent per registered sender, in the order they were added, each labelled with
        // the sender's label and tagged with its package.
        assertEquals(2, extra.length);
        assertEquals("Mail", ((LabeledIntent) extra[0]).getNonLocalizedLabel().toString());
        assertEquals("org.example.chat", ((LabeledIntent) extra[1]).getSourcePackage());
        // each extra entry is the same mail, addressed to that app's send screen
        Intent toChat = (Intent) extra[1];
        // The component is the sender's package with ".Send" appended, as sender() builds it.
        assertEquals(new ComponentName("org.example.chat", "org.example.chat.Send"), toChat.getComponent());
        assertEquals(Intent.ACTION_SEND, toChat.getAction());
        assertEquals(a.getString(R.string.feedback_subject_text), toChat.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---------------------------------------------------------------- helpers

    private static MapsActivity openMap() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapsActivity a = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return a;
    }

    private static void simCountry(String iso) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    private static void tapDrawerRow(MapsActivity a, int row) {
        ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
        // The row view is built from the adapter rather than taken from the laid-out children, so
        // a tap works even while the drawer is closed.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        idle();
    }

    /** The police-number dialog's own view (DialogPlus puts it in the screen's decor view). */
    private static View policeDialog(MapsActivity a) {
        idle();
        // Climbs two parents from the phone field to the dialog's own view; this relies on the
        // field sitting exactly two levels down in the dialog layout.
        return (View) a.getWindow().getDecorView().findViewById(R.id.policePhone).getParent().getParent();
    }

    private static ResolveInfo sender(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        // The activity name is made from the package, which lets the chooser test predict the
        // component of each extra intent.
        ri.activityInfo.name = pkg + ".Send";
        ri.nonLocalizedLabel = label;
        return ri;
    }

    private static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checks that the tap started exactly one activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        return intent;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
