/*
 * Robolectric tests for the app's web-service tasks, push registration and error texts against the
 * test server. login runs the send-code and check-code tasks to get a session token, and
 * startEmergency wraps StartEmergencyTask, returning the emergency or filling a failure reference.
 * The push tests check that the registration service stores its token, that the server holds the
 * same token, that the global topic is subscribed, and that listeners hear success or failure
 * according to connectivity. Other tests check ErrorHandler's text for each error string,
 * BaseTask's URL, query and form building, and that id-URL tasks reach the server.
 */
package cynoto.android.crowdguard;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmPubSub;

import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.ErrorHandler;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.CheckRegistrationCodeTask;
import cynoto.android.crowdguard.WebServices.GetEmergencyMapTask;
import cynoto.android.crowdguard.WebServices.QuitEmergencyTask;
import cynoto.android.crowdguard.WebServices.SendRegistrationCodeTask;
import cynoto.android.crowdguard.WebServices.StartEmergencyTask;
import cynoto.android.crowdguard.gcm.CrowdGuardInstanceIDService;
import cynoto.android.crowdguard.gcm.GCMRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static cynoto.android.crowdguard.TestSupport.serverGcmToken;
import static cynoto.android.crowdguard.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, error messages, and BaseTask's URL, form and method rules. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

    /**
     * Shared by all tests; codeFor reads the code the server issued for a phone, or null before it
     * has one.
     */
    private static final StandInServer SERVER = TestSupport.server();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Registers the phone on the stand-in server through the app's own tasks; returns the session token. */
    private static String login(String phone) {
        // The reply is ignored; the loop below waits until the server holds a code, since execute
        // returns before the request finishes.
        SendRegistrationCodeTask send = new SendRegistrationCodeTask(respond -> { });
        send.addPostParam("phone", phone);
        send.execute();
        waitFor(() -> SERVER.codeFor(phone) != null);
        AtomicReference<String> token = new AtomicReference<>();
        // The callback's third argument is the session token; waiting on it ends the login.
        CheckRegistrationCodeTask check = new CheckRegistrationCodeTask((respond, correct, t, user) -> token.set(t));
        check.addPostParam("phone", phone);
        check.addPostParam("code", SERVER.codeFor(phone));
        check.execute();
        waitFor(() -> token.get() != null);
        return token.get();
    }

    private static Emergency startEmergency(String token, AtomicReference<BaseTask.WebServiceRespond> failure) {
        AtomicReference<Emergency> started = new AtomicReference<>();
        StartEmergencyTask task = new StartEmergencyTask((respond, em) -> {
            // A refused start fills failure so the caller can read the server's error, and started
            // stays null.
            if (respond.ok) started.set(em); else failure.set(respond);
        });
        task.addPostParam("location", "52.5,13.4");
        task.addPostParam("state", "strong");
        task.setBearerAuthentication(token);
        task.execute();
        // Waits on either outcome, so a refusal returns null instead of hanging.
        waitFor(() -> started.get() != null || failure.get() != null);
        return started.get();
    }

    @Test
    public void pushTokenIsStoredSentToServerAndSubscribed() throws Exception {
        // Each test uses its own phone, so accounts on the shared server don't collide.
        String phone = "4917000000601";
        AccountManager.getInstance().setToken(login(phone));
        Robolectric.buildService(GCMRegistrationIntentService.class).create().startCommand(0, 1);
        waitFor(() -> {
            String stored = MainApplication.preferences.getString("gcm_token", "expired");
            // "expired" is the default for no stored token; the stored token must also be the one
            // the server received for this phone.
            return !stored.equals("expired") && stored.equals(serverGcmToken(phone))
                    && GcmPubSub.getInstance(app).getTopics().contains("/topics/global");
        });

        // Starting the instance ID service means a token refresh, which must start the
        // registration service again.
        Robolectric.buildService(CrowdGuardInstanceIDService.class).create().startCommand(0, 1);
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void pushRegistrationTellsListenersWhetherItSucceeded() {
        AtomicReference<Intent> done = new AtomicReference<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.set(intent);
            }
        }, new IntentFilter(GCMRegistrationIntentService.REGISTRATION_COMPLETE));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the instance ID token call throws, so the broadcast must report
        // failure; the extra's default is the opposite of what is expected, so a missing extra
        // fails too.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildService(GCMRegistrationIntentService.class).create().startCommand(0, 1);
        waitFor(() -> done.get() != null);
        assertFalse(done.get().getBooleanExtra(GCMRegistrationIntentService.REGISTRATION_SUCCEEDED, true));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        done.set(null);
        Robolectric.buildService(GCMRegistrationIntentService.class).create().startCommand(0, 1);
        waitFor(() -> done.get() != null);
        assertTrue(done.get().getBooleanExtra(GCMRegistrationIntentService.REGISTRATION_SUCCEEDED, false));
    }

    @Test
    public void serverErrorCodeShowsItsTextInErrorToast() {
        String token = login("4917000000602");
        AtomicReference<BaseTask.WebServiceRespond> failure = new AtomicReference<>();
        // The second start by the same user is expected to be refused with code 1, whose text the
        // toast must show.
        startEmergency(token, failure);
        startEmergency(token, failure);
        ErrorHandler.handleError(app, failure.get().error);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(R.string.error_code_1), ((TextView) toast.findViewById(R.id.message)).getText().toString());
        // The error toast's background is the red colour resource.
        assertEquals(app.getColor(R.color.red), ((GradientDrawable) toast.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void errorCodesMapToTheirTexts() {
        // Known codes map to their own texts, 422 shows the server's message, JSON without a
        // message or a non-JSON connection error gives server_error, "TIMEOUT" gives time_out and
        // null gives internal_error.
        String[][] cases = {
                {"{\"code\":1,\"message\":\"m\"}", app.getString(R.string.error_code_1)},
                {"{\"code\":2,\"message\":\"m\"}", app.getString(R.string.error_code_2)},
                {"{\"code\":3,\"message\":\"m\"}", app.getString(R.string.error_code_3)},
                {"{\"code\":404,\"message\":\"m\"}", app.getString(R.string.error_code_404)},
                {"{\"code\":405,\"message\":\"m\"}", app.getString(R.string.error_code_405)},
                {"{\"code\":422,\"message\":\"Digits only.\"}", "Digits only."},
                {"{\"code\":1}", app.getString(R.string.server_error)},
                {"Error : Connection refused", app.getString(R.string.server_error)},
                {"TIMEOUT", app.getString(R.string.time_out)},
                {null, app.getString(R.string.internal_error)},
        };
        for (String[] c : cases)
            assertEquals(c[0], c[1], ErrorHandler.getErrorMessage(app, c[0]));
        // Without a context there are no resources, so even a known code gives internal_error.
        assertEquals(app.getString(R.string.internal_error), ErrorHandler.getErrorMessage(null, "{\"code\":1,\"message\":\"m\"}"));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Once offline, the no-network text wins over the code's own text.
        assertEquals(app.getString(R.string.no_network_connection_error), ErrorHandler.getErrorMessage(app, "{\"code\":1,\"message\":\"m\"}"));
    }

    @Test
    public void urlIdQueryAndFormBuilding() throws Exception {   // BaseTask helpers
        Map<String, String> ids = new LinkedHashMap<>();
        ids.put("{emergency_id}", "7");
        // Each placeholder becomes "/" plus its id, so "map{emergency_id}" gives "map/7" at both
        // places.
        assertEquals("http://h/api/emergencies/map/7/x/7", BaseTask.getURLWithId("http://h/api/emergencies/map{emergency_id}/x{emergency_id}", ids));

        Map<String, String> params = new LinkedHashMap<>();
        // An empty map still adds the "?".
        assertEquals("http://h/a?", BaseTask.addParams("http://h/a", params));
        params.put("phone", "+49 151");
        params.put("q", "a&b=ä");
        // Values are form-encoded in insertion order: a space becomes "+", "+" becomes "%2B", "&"
        // and "=" are escaped, and "ä" becomes its UTF-8 bytes "%C3%A4".
        assertEquals("http://h/a?phone=%2B49+151&q=a%26b%3D%C3%A4", BaseTask.addParams("http://h/a", params));
        assertEquals("phone=%2B49+151&q=a%26b%3D%C3%A4", BaseTask.getParamsInString(params));
    }

    @Test
    public void putAndDeleteReachTheirIdUrlAsPostWithMethod() throws Exception {   // PUT/DELETE as POST + _method, id URLs
        String token = login("4917000000603");
        Emergency em = startEmergency(token, new AtomicReference<>());

        AtomicReference<Emergency> mapped = new AtomicReference<>();
        // A failed reply sets an empty Emergency, so the wait ends and the id check fails.
        GetEmergencyMapTask map = new GetEmergencyMapTask((respond, e) -> mapped.set(respond.ok ? e : new Emergency()));
        map.addIdParam("{emergency_id}", em.id);
        map.addPostParam("location", "48.1,11.6");
        map.setBearerAuthentication(token);
        map.execute();
        waitFor(() -> mapped.get() != null);
        assertEquals(em.id, mapped.get().id);
        // The server is expected to return the posted location under the emergency's user.
        assertEquals("48.1,11.6", mapped.get().user.location);

        // beside an upload the fields, _method too, reach the server as parts of their own (the
        // JVM's chunked stream, unlike Android's, throws when BaseTask flushes it after its close,
        // so the reply is lost here and the server's state is checked)
        File clip = File.createTempFile("clip", ".txt");
        Files.write(clip.toPath(), "clip".getBytes());
        GetEmergencyMapTask upload = new GetEmergencyMapTask((respond, e) -> { });
        upload.addIdParam("{emergency_id}", em.id);
        upload.addPostParam("location", "48.2,11.7");
        upload.setBearerAuthentication(token);
        // Adding a file makes the request a multipart upload, unlike the plain form above.
        upload.setUploadFile("clip", clip.getParent(), clip.getName());
        upload.execute();
        waitFor(() -> TestSupport.http("GET", "/api/emergencies/active-emergency", token, null).contains("\"48.2,11.7\""));

        AtomicReference<Boolean> quit = new AtomicReference<>();
        // Quitting goes to the emergency's id URL; the callback's flag is expected to be true.
        QuitEmergencyTask leave = new QuitEmergencyTask((respond, q) -> quit.set(q));
        leave.addIdParam("{emergency_id}", em.id);
        leave.setBearerAuthentication(token);
        leave.execute();
        waitFor(() -> quit.get() != null);
        assertTrue(quit.get());
    }
}
