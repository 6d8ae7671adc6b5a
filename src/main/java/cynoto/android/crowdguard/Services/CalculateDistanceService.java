/*
 * Decides whether this device should respond to an emergency. Each start command queues a request
 * holding an emergency id, destination coordinates and a relative flag. onCreate registers for
 * location updates and asks MainApplication for a fresh fix. When the fix arrives, the first
 * request that is within the configured maximum distance, or is flagged relative, is acted on.
 * Depending on a resource flag, the service either joins the emergency through JoinEmergencyTask
 * and opens MapsActivity when the join returns, or opens MapsActivity at once with the help
 * invitation dialog. The service stops itself when no request qualifies, when the fix is null, or
 * after acting.
 */
package cynoto.android.crowdguard.Services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.MapsActivity;
import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.JoinEmergencyTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This service is given a location and an emergency id and it calculates the distance between the location and your current location.
 * if it's closer than the maximum distance it opens the help activity for you
 */
public class CalculateDistanceService extends Service implements MainApplication.OnLocationUpdateFromService, JoinEmergencyTask.OnTaskCompleteListener {


    public CalculateDistanceService() {
    }

    public static final String TAG = CalculateDistanceService.class.getSimpleName();

    /**
     * Requests are added in onStartCommand and read in both callbacks. Nothing removes them, so
     * every request queued during this service instance is checked on each location update.
     */
    List<CalculateDistanceRequest> calculateDistanceRequestList = Collections.synchronizedList(new ArrayList<CalculateDistanceRequest>());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        if (intent != null) {
            // The extras must hold all four keys: a missing latitude, longitude or relative value
            // unboxes null and throws NullPointerException. A null intent adds no request.
            String emergencyId = (String) intent.getExtras().get("emergencyId");
            double destinationLatitude = (Double) intent.getExtras().get("locationLatitude");
            double destinationLongitude = (Double) intent.getExtras().get("locationLongitude");
            boolean relative = (Boolean) intent.getExtras().get("relative");
            calculateDistanceRequestList.add(new CalculateDistanceRequest(emergencyId, destinationLatitude, destinationLongitude, relative));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        // The listener is registered before the location is requested, so a fix delivered right
        // away still reaches this service. This happens once per instance, in onCreate.
        MainApplication.addOnLocationUpdateFromService(this);
        MainApplication.requestNewLocation();
    }

    @Override
    public void onLocationUpdateFromService(Location location) {
        Log.v(TAG, "location received");
        if (location != null) {
            boolean requestAccepted = false;
            for (CalculateDistanceRequest calculateDistanceRequest : calculateDistanceRequestList) {
                float[] results = new float[4];
                // distanceBetween writes the distance in metres to results[0]. Example with a 200
                // m limit: a point 150 m away passes the test below, while a point 250 m away
                // passes only if its request is flagged relative.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), calculateDistanceRequest.destinationLatitude, calculateDistanceRequest.destinationLongitude, results);
                if (results != null && results.length >= 1) {
                    int maxDistance;
                    // Demo mode reads a separate distance-limit resource.
                    if (AccountManager.getDemoMode()) {
                        maxDistance = getResources().getInteger(R.integer.max_distance_in_demo_mode);
                    } else {
                        maxDistance = getResources().getInteger(R.integer.max_distance);
                    }
                    if (results[0] < maxDistance || calculateDistanceRequest.relative) {
                        // This resource flag chooses between joining the emergency automatically
                        // and only inviting the user through a dialog.
                        if (getResources().getBoolean(R.bool.force_user_to_join_the_emergency)) {
                            JoinEmergencyTask joinEmergencyTask = new JoinEmergencyTask(this);
                            joinEmergencyTask.addIdParam("{emergency_id}", calculateDistanceRequest.emergencyId);
                            joinEmergencyTask.setBearerAuthentication(AccountManager.getInstance().getToken());
                            joinEmergencyTask.setRequestTimeOut(getResources().getInteger(R.integer.join_emergency_from_calculate_distance_timeout));
                            joinEmergencyTask.execute();
                            // The wake lock is given the join timeout plus 2000 ms; for example, a
                            // 10000 ms timeout gives 12000 ms. onJoinEmergency or onDestroy
                            // releases it.
                            MainApplication.acquireWakeLock(TAG, getResources().getInteger(R.integer.join_emergency_from_calculate_distance_timeout) + 2000);
                        } else {
                            //Open maps activity
                            Intent intent = new Intent(this, MapsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("fromCalculateDistanceService", true);
                            intent.putExtra("openHelpInvitationDialog", true);
                            intent.putExtra("emergencyId", calculateDistanceRequest.emergencyId);
                            intent.putExtra("relative", calculateDistanceRequest.relative);
                            startActivity(intent);
                            // Only this invitation path stops the service here; in the join path,
                            // onJoinEmergency stops it after the response arrives.
                            stopSelf();
                        }
                        requestAccepted = true;
                        // Only the first qualifying request is acted on, so one location update
                        // starts at most one join or one invitation.
                        break;
                    }
                }
            }
            if (!requestAccepted) {
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onJoinEmergency(BaseTask.WebServiceRespond webServiceRespond, Emergency emergency) {
        Log.v(TAG, "onJoinEmergency");
        if (webServiceRespond.ok) {
            boolean relative = false;
            for (CalculateDistanceRequest calculateDistanceRequest : calculateDistanceRequestList) {
                // The relative flag is recovered by matching the returned emergency id against the
                // queued requests. If several requests match, the last one wins; if none matches,
                // the flag stays false.
                if (calculateDistanceRequest.emergencyId.equals(emergency.id)) {
                    relative = calculateDistanceRequest.relative;
                }
            }
            // The joined emergency is stored before MapsActivity opens. The invitation dialog is
            // turned off because the user has already joined.
            AccountManager.setEmergency(emergency);
            Intent intent = new Intent(this, MapsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fromCalculateDistanceService", true);
            intent.putExtra("openHelpInvitationDialog", false);
            intent.putExtra("relative", relative);
            startActivity(intent);
        }
        // The wake lock is released and the service stopped whether or not the join succeeded.
        MainApplication.releaseWakeLock(TAG);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Releasing here as well covers a service destroyed before the join response arrives.
        MainApplication.releaseWakeLock(TAG);
        super.onDestroy();
    }

    /**
     * One queued check: the emergency id, its destination coordinates, and whether the request is
     * flagged relative, which bypasses the distance limit.
     */
    public class CalculateDistanceRequest {
        String emergencyId;
        double destinationLatitude;
        double destinationLongitude;
        boolean relative;

        public CalculateDistanceRequest(String emergencyId, double destinationLatitude, double destinationLongitude, boolean relative) {
            this.emergencyId = emergencyId;
            this.destinationLatitude = destinationLatitude;
            this.destinationLongitude = destinationLongitude;
            this.relative = relative;
        }
    }

}
