/*
 * Drives EditProfileActivity under Robolectric against the local test server, covering the
 * relatives list and the passcode form. Each test opens the activity through open(), whose intent
 * extra picks the layout, then clicks views and reads their text back. The relative tests first
 * create users on the server through TestSupport and log one in, which fills the AccountManager
 * singleton the activity reads. Results are checked in that singleton and, after a delete, through
 * a direct GET to the server. idle() runs only tasks that are due, while idleFor and waitFor also
 * move the main looper's clock forward.
 */
package cynoto.android.crowdguard;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.Utilities.AccountManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static cynoto.android.crowdguard.TestSupport.http;
import static cynoto.android.crowdguard.TestSupport.logIn;
import static cynoto.android.crowdguard.TestSupport.newPhone;
import static cynoto.android.crowdguard.TestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Relatives and the passcode change, on EditProfileActivity as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void startServer() {
        // server() sets the server.base.url property the app's web code reads, and TestSupport
        // requires this before those classes load, so it runs once before any test opens an
        // activity.
        TestSupport.server();
    }

    @Test
    public void relativesAddUnknownNameAndDelete() throws Exception {
        // Three fresh numbers: only mine is logged in, while theirs and second are just
        // registered, so the server knows them as existing users that can be added as relatives.
        String mine = newPhone(), theirs = newPhone(), second = newPhone();
        String token = logIn(mine);
        register(theirs);
        register(second);
        // With a German SIM the add dialog shows +49, as checked below.
        simCountry("de");
        EditProfileActivity a = open(EditProfileActivity.LAYOUT_STATE_ADD_NUMBER);
        ListView list = (ListView) a.findViewById(R.id.listView);
        // No relatives yet, so the empty-list placeholder shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.nothingToShow).getVisibility());

        a.findViewById(R.id.add).performClick();
        View dialog = addDialog(a);
        assertEquals("+49", text(dialog, R.id.countryCode));
        EditText field = dialog.findViewById(R.id.phoneNumber);
        // 0999 belongs to no registered user, so the add is refused and the dialog stays open with
        // its not-exist notice.
        field.setText("0999");
        dialog.findViewById(R.id.ok).performClick();
        // The lookup is a web call, and waitFor keeps running the main looper until its reply has
        // made the notice visible.
        TestSupport.waitFor(() -> dialog.findViewById(R.id.notExist).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.relative_not_exist), text(dialog, R.id.notExist));

        // newPhone numbers start with 4919, so dropping the 49 and prefixing 0 gives the national
        // form: 4919000000042 becomes 019000000042, which with +49 must resolve to theirs.
        field.setText("0" + theirs.substring(2));
        dialog.findViewById(R.id.ok).performClick();
        // The adapter can still be null before the list has first been filled, hence the null
        // check before counting.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(theirs, AccountManager.getInstance().getUser().relatives.get(0).phone);
        nameTheAddedRelative("Mum");

        // a second relative gets a name of its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.add).performClick();
        View dialog2 = addDialog(a);
        ((EditText) dialog2.findViewById(R.id.phoneNumber)).setText(second.substring(2));
        // second is typed without the leading 0, as 19 followed by nine digits, and is still
        // accepted, so the list grows to two rows.
        dialog2.findViewById(R.id.ok).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        nameTheAddedRelative("Dad");

        // reopened, the screen lists each relative with its name, and a delete goes to the server
        EditProfileActivity b = open(EditProfileActivity.LAYOUT_STATE_ADD_NUMBER);
        ListView rows = (ListView) b.findViewById(R.id.listView);
        // Rows follow the order in which relatives were added, so child 0 is theirs; getChildAt
        // only sees rows the ListView has laid out.
        View row = rows.getChildAt(0);
        assertEquals("+" + theirs, text(row, R.id.phoneNumber));
        assertEquals("Name: Mum", text(row, R.id.relativeName));
        assertEquals("Name: Dad", text(rows.getChildAt(1), R.id.relativeName));
        // The delete goes through the server, and the list is looked up afresh on each poll;
        // afterwards only second is left, both in the stored user and in the server's own list.
        row.findViewById(R.id.delete).performClick();
        TestSupport.waitFor(() -> ((ListView) b.findViewById(R.id.listView)).getAdapter().getCount() == 1);
        assertEquals(second, AccountManager.getInstance().getUser().relatives.get(0).phone);
        assertEquals(1, new JSONObject(http("GET", "/api/relatives", token, null)).getJSONArray("relatives").length());
    }

    /** Answers the name prompt that follows an added relative. */
    private static void nameTheAddedRelative(String name) {
        // The first dialog after an add is a question; its positive button leads to a second
        // dialog with the name field, which exists only once the looper has run, hence idle()
        // before fetching the latest dialog again.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.relativeNameText)).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void contactPickerPutsTheCleanedNumberInTheField() throws Exception { // with a relative listed
        String mine = newPhone(), theirs = newPhone();
        register(theirs);
        // The relative is added through the API rather than the UI, and the reply's relatives
        // array is copied into the stored user so the activity lists one row when it opens.
        String added = http("POST", "/api/relatives", logIn(mine), "phone=" + theirs);
        User user = AccountManager.getInstance().getUser();
        user.relatives = new Gson().fromJson(new JSONObject(added).getJSONArray("relatives").toString(),
                new com.google.gson.reflect.TypeToken<java.util.List<User>>() { }.getType());
        AccountManager.getInstance().setUser(user);
        // Registers Contacts under the contacts authority, so the activity's query on the picked
        // phone URI reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        simCountry("de");
        EditProfileActivity a = open(EditProfileActivity.LAYOUT_STATE_ADD_NUMBER);
        assertEquals(1, ((ListView) a.findViewById(R.id.listView)).getChildCount());

        a.findViewById(R.id.add).performClick();
        View dialog = addDialog(a);
        dialog.findViewById(R.id.addContact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.getType());

        // the picked contact's number, cleaned: spaces and symbols go, one leading + and one leading 0
        String[][] cases = {{"0171 234-56 78", "1712345678"}, {"+49 (171) 234.5678", "491712345678"},
                {"  030 / 12 34  ", "301234"}};
        // Each case answers the same pick request. Contacts reads number at query time, so setting
        // it first changes what the activity receives, and the field is overwritten each time.
        for (String[] c : cases) {
            Contacts.number = c[0];
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
            assertEquals(c[1], ((EditText) dialog.findViewById(R.id.phoneNumber)).getText().toString());
        }
    }

    @Test
    public void changePasscodeStoresItAndCloses() {
        EditProfileActivity a = open(EditProfileActivity.LAYOUT_STATE_CHANGE_PASSWORD);
        assertEquals(View.VISIBLE, a.findViewById(R.id.changePasswordLayout).getVisibility());
        // The cases assume the stored passcode is 0000 beforehand, as the failing cases read back.
        typePasscodes(a, "0000", "2468", "2468");
        // Runs tasks posted up to 3 s ahead, so the toast and the finishing have happened before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2468", AccountManager.getInstance().getPassword());
        assertEquals(a.getString(R.string.edit_profile_password_changed_successfully), toastText());
        assertTrue(a.isFinishing());
    }

    @Test
    public void passcodeMistakesEachShowTheirToast() {
        EditProfileActivity a = open(EditProfileActivity.LAYOUT_STATE_CHANGE_PASSWORD);
        // One mistake per case: a wrong old passcode, repeats that differ, and a new passcode of
        // three digits that draws the minimum-length message.
        String[][] cases = {{"1111", "2468", "2468", a.getString(R.string.edit_profile_password_incorrect)},
                {"0000", "2468", "2469", a.getString(R.string.edit_profile_passwords_not_match)},
                {"0000", "246", "246", a.getString(R.string.edit_profile_password_min_character)}};
        // All cases reuse one activity; since none of them succeeds, it stays open and the stored
        // passcode stays 0000.
        for (String[] c : cases) {
            typePasscodes(a, c[0], c[1], c[2]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(c[3], toastText());
            assertEquals("0000", AccountManager.getInstance().getPassword());
            assertFalse(a.isFinishing());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A contacts provider holding one picked phone entry. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, not the test; it holds
         * whatever the latest case set and keeps that value between tests.
         */
        static String number;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI, projection and selection: every query yields one row, holding the
            // name Anna and the current number.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"Anna", number});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void simCountry(String iso) {
        Context app = RuntimeEnvironment.getApplication();
        // The add dialog's country code follows this SIM country, as de giving +49 shows.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    private static EditProfileActivity open(int layoutState) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class)
                .putExtra("layoutState", layoutState);
        // setup() takes the activity through create, start and resume, and idle() then runs the
        // tasks they posted.
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** The add-relative dialog's own view (DialogPlus puts it in the screen's decor view). */
    private static View addDialog(Activity a) {
        // Idles first so the dialog's view is attached; the addContact button's parent serves as
        // the dialog root, under which phoneNumber, ok, countryCode and notExist are found.
        idle();
        return (View) a.getWindow().getDecorView().findViewById(R.id.addContact).getParent();
    }

    private static void typePasscodes(Activity a, String old, String first, String second) {
        ((EditText) a.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) a.findViewById(R.id.newPassword)).setText(first);
        ((EditText) a.findViewById(R.id.newPasswordRepeat)).setText(second);
        a.findViewById(R.id.next).performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        // The toast uses a custom view, so its text is read from the message TextView.
        return text(ShadowToast.getLatestToast().getView(), R.id.message);
    }

    private static void idle() {
        // Runs only the tasks due at the looper's current time; delayed tasks need idleFor, which
        // moves the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
