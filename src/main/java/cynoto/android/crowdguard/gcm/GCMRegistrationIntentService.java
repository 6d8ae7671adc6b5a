/*
 * Fetches a GCM token on the IntentService worker thread, stores it in AccountManager, sends it to
 * the server and subscribes it to the topic list. It then broadcasts REGISTRATION_COMPLETE locally
 * with a success flag. A DELETE_TOKEN preference, true when unset, makes a run first delete the
 * old token and instance ID. That preference is set to false after such a run, whether it
 * succeeded or failed, so the deletion happens at most once.
 */
package cynoto.android.crowdguard.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.SendGCMTokenTask;

import java.io.IOException;

public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    public static final String DELETE_TOKEN = "deleteToken";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_SUCCEEDED = "registrationSucceeded";

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean succeeded = false;
        try {
            // The default of true means the very first run, with no stored preference, performs
            // the deletion.
            if (MainApplication.preferences.getBoolean(DELETE_TOKEN, true)) {
                InstanceID.getInstance(MainApplication.applicationContext).deleteToken(MainApplication.applicationContext.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                InstanceID.getInstance(MainApplication.applicationContext).deleteInstanceID();
                MainApplication.preferences.edit().putBoolean(DELETE_TOKEN, false).commit();
            }

            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken is a blocking network call, allowed here because onHandleIntent runs off
            // the main thread; a failure throws IOException into the catch below.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token received");
            if(getResources().getBoolean(R.bool.enable_push_notification_toast)) {
                FlurryAgent.logEvent("Got new token");
            }

            AccountManager.getInstance().setGCMToken(token);
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);
            // Reached only when every step returns. The server upload is only started
            // asynchronously, so its outcome does not affect this flag.
            succeeded = true;
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            if(getResources().getBoolean(R.bool.enable_push_notification_toast)) {
                FlurryAgent.logEvent("Failed to complete token refresh");
            }

            // Cleared here too, so a failed run does not repeat the token deletion next time.
            MainApplication.preferences.edit().putBoolean(DELETE_TOKEN, false).commit();
        }
        // Notify that registration has completed
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        // Sent on success and failure alike; the extra tells listeners which happened.
        registrationComplete.putExtra(REGISTRATION_SUCCEEDED, succeeded);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {

        // With the account token equal to EXPIRED, nothing is sent to the server, yet the token is
        // still stored and subscribed.
        if (!AccountManager.getInstance().getToken().equals(AccountManager.EXPIRED)) {
            SendGCMTokenTask sendGCMTokenTask = new SendGCMTokenTask(new SendGCMTokenTask.OnTaskCompleteListener() {
                @Override
                public void onSendToken(BaseTask.WebServiceRespond webServiceRespond) {
                    if (webServiceRespond.ok && getResources().getBoolean(R.bool.enable_push_notification_toast)) {
                        FlurryAgent.logEvent("Token refreshed successfully");
                    }
                }
            });
            sendGCMTokenTask.addPostParam("gcm_token", token);
            // The upload is authenticated with the account's own token as a bearer token.
            sendGCMTokenTask.setBearerAuthentication(AccountManager.getInstance().getToken());
            sendGCMTokenTask.execute();
        }
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            // Each topic name becomes "/topics/<name>"; with TOPICS holding only "global", one
            // subscription is made.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
