/*
 * Drives RegisterActivity under Robolectric against the local test server, from the typed phone
 * number to the opened map. open() marks the tutorial and privacy screens as seen, sets an
 * Austrian SIM, builds the activity and checks that it started the push-token service, running it
 * when asked. sendNumber then moves the screen to the code layout. Tests read the code the server
 * generated through SERVER.codeFor and enter it by typing, after a resend, or through an SMS
 * broadcast built by deliverPdu. The activity field, preferences, AccountManager and the server
 * carry state between steps, so open must come first.
 */
package cynoto.android.crowdguard;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.gcm.GCMRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import standin.StandInServer;

import static cynoto.android.crowdguard.TestSupport.serverGcmToken;
import static cynoto.android.crowdguard.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration and SMS auto-fill, with the phone cleaning and the push-token guard. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Getting the server at class load also sets the base URL the app's web code reads, before any
     * activity runs.
     */
    private static final StandInServer SERVER = TestSupport.server();

    private final Application app = RuntimeEnvironment.getApplication();
    private RegisterActivity activity;

    /** Opens registration (tutorial and privacy seen) with an Austrian SIM; runs the push service it starts if asked. */
    private void open(boolean runPushService) {
        // commit() writes synchronously, so the flags are in place when the activity is created
        // right after.
        MainApplication.preferences.edit().putBoolean("tutorialIsShown", true).putBoolean("privacyIsShown", true).commit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("at");
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), push.getComponent().getClassName());
        if (runPushService) {
            // create() then one startCommand; the service stores a token in preferences, and
            // waitFor runs the looper until gcmToken() stops returning its default.
            Robolectric.buildService(GCMRegistrationIntentService.class, push).create().startCommand(0, 1);
            waitFor(() -> !gcmToken().equals("expired"));
        }
    }

    /** Types the number, presses Next and waits for the code layout. */
    private void sendNumber(String typed) {
        this.<EditText>view(R.id.phoneNumber).setText(typed);
        view(R.id.next).performClick();
        waitFor(() -> view(R.id.codeLayout).getVisibility() == View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private CircularProgressButton next() {
        return view(R.id.next);
    }

    /** The countdown shows 02:00, or its first seconds down from there (the main looper's clock moves on while waiting). */
    private boolean countdownJustStarted() {
        // Matches 02:00 or anything from 01:50 to 01:59.
        return this.<TextView>view(R.id.time).getText().toString().matches("02:00|01:5\\d");
    }

    private static String gcmToken() {
        return MainApplication.preferences.getString("gcm_token", "expired");
    }

    private boolean mapStarted() {
        // peek leaves the intent queued, so repeated polls inside waitFor keep seeing it.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        return started != null && started.getComponent().equals(new ComponentName(app, MapsActivity.class));
    }

    private static View toastView() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getLatestToast().getView();
    }

    private static String toastText(View toast) {
        return ((TextView) toast.findViewById(R.id.message)).getText().toString();
    }

    private int toastColor(View toast) {
        // The background colour tells an error toast (red) from a normal one (text_dark).
        return ((GradientDrawable) toast.getBackground()).getColor().getDefaultColor();
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, international sender, 7-bit text) as the radio hands it over. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.write(0x00);
        pdu.write(0x04);
        // This field counts digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits go two per byte, second digit in the high nibble, and an odd count is padded with
        // F: 49 becomes 0x94, and a lone last digit 0 becomes 0xF0.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The length is given in characters, that is, septets.
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Each character adds 7 bits above the pending ones, and whole bytes are flushed:
            // after one character bits is 7 and nothing is written; after two it is 14, one byte
            // is written and 6 bits stay for the final write.
            acc |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) pdu.write(acc & 0xff);
        }
        if (bits > 0) pdu.write(acc);
        return pdu.toByteArray();
    }

    @Test
    public void registrationSendsCodeChecksItAndOpensTheMap() throws Exception {
        open(true);
        assertEquals("+43", this.<TextView>view(R.id.countryCode).getText().toString());
        Spinner spinner = view(R.id.spinner);
        assertEquals("Austria", ((android.support.v4.util.Pair<?, ?>) spinner.getSelectedItem()).second);

        // The server gets the number with the SIM's 43 in front: 6641000401 becomes 436641000401.
        sendNumber("6641000401");
        String phone = "436641000401", code = SERVER.codeFor(phone);
        assertNotNull(code);
        assertEquals(View.GONE, view(R.id.phoneNumberLayout).getVisibility());
        assertTrue(countdownJustStarted());

        // A wrong code made by raising the first digit by one modulo 10: 4821 becomes 5821, and
        // 9821 becomes 0821.
        this.<EditText>view(R.id.code).setText((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        next().performClick();
        // Progress -1 is the button's error state; after 2 s of looper time it is back to 0 and
        // clickable, with nobody registered.
        waitFor(() -> next().getProgress() == -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, next().getProgress());
        assertTrue(next().isClickable());
        assertFalse(AccountManager.getInstance().isRegistered());

        this.<EditText>view(R.id.code).setText(code);
        next().performClick();
        waitFor(this::mapStarted);
        assertTrue(AccountManager.getInstance().isRegistered());
        assertEquals(phone, AccountManager.getInstance().getUser().phone);
        // The token the service stored locally reached the server with the code check.
        assertEquals(gcmToken(), serverGcmToken(phone));
    }

    @Test
    public void expiredCodeCanBeResentAndWrongNumberLeadsBack() {
        open(true);
        sendNumber("6641000402");
        // Moves the clock forward by the countdown's full two minutes, so it reads 00:00 and Next
        // is disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("00:00", this.<TextView>view(R.id.time).getText().toString());
        assertFalse(next().isEnabled());

        String first = SERVER.codeFor("436641000402");
        // Resending hides the link at once, and the new code re-enables Next and restarts the
        // countdown.
        view(R.id.resendCode).performClick();
        assertEquals(View.GONE, view(R.id.resendCode).getVisibility());
        waitFor(() -> next().isEnabled() && countdownJustStarted());
        assertNotNull(first);

        view(R.id.wrongNumber).performClick();
        assertEquals(View.VISIBLE, view(R.id.phoneNumberLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.codeLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.wrongNumber).getVisibility());
    }

    @Test
    public void serverRefusalShowsErrorToastAndNextRecovers() {
        open(true);
        // The space survives the cleaning, so the server refuses the number with its own message
        // in a red toast; Next shows the error state, then resets after 2 s while the phone layout
        // stays.
        this.<EditText>view(R.id.phoneNumber).setText("664 1000403");
        next().performClick();
        View toast = toastView();
        assertEquals("The phone number must be digits only.", toastText(toast));
        assertEquals(app.getColor(R.color.red), toastColor(toast));
        assertEquals(-1, next().getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, next().getProgress());
        assertEquals(View.VISIBLE, view(R.id.phoneNumberLayout).getVisibility());
    }

    @Test
    public void codeCheckWaitsForPushTokenWithNormalToast() {
        // Without the push service no token is stored, so even the right code ends in an
        // internal-error toast in the normal colour, with Next at 0 and nobody registered.
        open(false);
        sendNumber("6641000404");
        this.<EditText>view(R.id.code).setText(SERVER.codeFor("436641000404"));
        next().performClick();
        View toast = toastView();
        assertEquals(app.getString(R.string.internal_error), toastText(toast));
        assertEquals(app.getColor(R.color.text_dark), toastColor(toast));
        assertEquals(0, next().getProgress());
        assertFalse(AccountManager.getInstance().isRegistered());
    }

    @Test
    public void phoneNumberLosesLeadingPlusAndOneZero() {   // number cleaning as the server gets it
        open(true);
        // Only the + and one leading zero are dropped; the other zero stays, so the server sees 43
        // followed by 06641000405.
        sendNumber("+006641000405");
        assertNotNull(SERVER.codeFor("4306641000405"));
    }

    @Test
    public void smsFromServerFillsAndSubmitsTheCode() {
        open(true);
        sendNumber("6641000406");
        String code = SERVER.codeFor("436641000406");
        // A broadcast shaped like the radio's, carrying one 3gpp PDU; the test then requires the
        // code in the field, the map started and the user registered.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("+4900000000000", "Your code: " + code)})
                .putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        waitFor(this::mapStarted);
        assertEquals(code, this.<EditText>view(R.id.code).getText().toString());
        assertTrue(AccountManager.getInstance().isRegistered());
    }
}
