/*
 * When the instance ID token is refreshed, starts GCMRegistrationIntentService to fetch and
 * register a new token, first logging a Flurry event if the push flag resource is on.
 */
package cynoto.android.crowdguard.gcm;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.iid.InstanceIDListenerService;

import cynoto.android.crowdguard.R;

public class CrowdGuardInstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);

        if(getResources().getBoolean(R.bool.enable_push_notification_toast)) {
            FlurryAgent.logEvent("onTokenRefresh");
        }

        startService(intent);
    }
}
