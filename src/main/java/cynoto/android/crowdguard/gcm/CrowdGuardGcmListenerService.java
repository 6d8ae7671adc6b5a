/*
 * Handles each incoming push message, whose "message" extra is a JSON string with an integer
 * "code" that picks the action, and only when the user is registered and the
 * enable_push_notification_toast resource flag is on. Code 1 either opens the map with a help
 * invitation or passes the alert location to CalculateDistanceService. Codes 2 and 4 clear the
 * stored emergency, stop UpdateLocationService and reset or launch the map. Code 3 pushes an
 * updated emergency onto an open map. Changes to an open MapsActivity are posted through
 * MainApplication.runOnUIThread instead of being made on the calling thread.
 */
package cynoto.android.crowdguard.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.MapsActivity;
import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.Services.CalculateDistanceService;
import cynoto.android.crowdguard.Services.UpdateLocationService;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.DialogUtils;
import cynoto.android.crowdguard.Utilities.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CrowdGuardGcmListenerService extends GcmListenerService {
    private static final String TAG = "GcmListenerService";
    /**
     * Static, so it is shared by every instance: whole messages are handled one at a time, and
     * each check of AccountManager.getEmergency() is never interleaved with another message's
     * reset.
     */
    private static Object lock = new Object();

    /**
     * Written only while handling code 1, inside the lock; held as fields rather than locals.
     */
    String location, emergencyId;
    @Override
    public void onMessageReceived(String from, Bundle data) {
        synchronized(lock) {
            final String message = data.getString("message");
            Log.v(TAG, message);

            if (AccountManager.getInstance().isRegistered() && getResources().getBoolean(R.bool.enable_push_notification_toast)) {
                try {
                    // The message is parsed again for each field. A missing or non-numeric field
                    // throws JSONException, which is caught at the end, so the rest of that
                    // message is dropped.
                    final int code = new JSONObject(message).getInt("code");

                    // A new alert is ignored while an emergency is already stored, so a user
                    // already in one is not invited to another.
                    if (code == 1 && AccountManager.getEmergency() == null) {
                        location = new JSONObject(message).getString("location");
                        emergencyId = new JSONObject(message).getString("emergency_id");
                        boolean demo = new JSONObject(message).getBoolean("demo");
                        boolean relative = new JSONObject(message).getBoolean("relative");

                        // The alert's demo flag must equal the account's demo mode, so demo alerts
                        // and live alerts never reach the other kind of account; a location that
                        // does not parse to a LatLng is dropped.
                        if (Utils.isLocationServiceEnable(this) && demo == AccountManager.getDemoMode() && Utils.parseStringToLatLng(location) != null) {
                            // A relative goes straight to the map, while anyone else is first
                            // checked for distance by the service.
                            if (relative) {
                                Intent myIntent = new Intent(this, MapsActivity.class);
                                // NEW_TASK is needed to start an activity from a service context;
                                // CLEAR_TASK replaces whatever task the map already had.
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                myIntent.putExtra("fromCalculateDistanceService", true);
                                myIntent.putExtra("openHelpInvitationDialog", true);
                                myIntent.putExtra("emergencyId", emergencyId);
                                myIntent.putExtra("relative", relative);
                                startActivity(myIntent);
                            } else {
                                // The location string is parsed twice more, once for each
                                // coordinate, and both are sent as separate double extras.
                                Intent calculateDistanceIntent = new Intent(this, CalculateDistanceService.class);
                                calculateDistanceIntent.putExtra("emergencyId", emergencyId);
                                calculateDistanceIntent.putExtra("locationLatitude", Utils.parseStringToLatLng(location).latitude);
                                calculateDistanceIntent.putExtra("locationLongitude", Utils.parseStringToLatLng(location).longitude);
                                calculateDistanceIntent.putExtra("relative", relative);
                                startService(calculateDistanceIntent);
                            }
                        }
                    }

                    // The stored emergency is reset before the map is touched, so anything reading
                    // AccountManager sees no emergency while the UI updates.
                    if (code == 2 && AccountManager.getEmergency() != null) {
                        AccountManager.resetEmergency();
                        Intent updateLocationService = new Intent(this, UpdateLocationService.class);
                        stopService(updateLocationService);

                        //check if app has running mapsActivity
                        final MapsActivity mapsActivity = MapsActivity.getInstance();
                        Intent myIntent = new Intent(this, MapsActivity.class);
                        // An open map is cleared in place and shows the cancellation dialog.
                        // Otherwise MapsActivity is launched with this code as an extra so it can
                        // react on start.
                        if (mapsActivity != null) {
                            MainApplication.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mapsActivity.emergency = null;
                                    mapsActivity.clearEmergencyMap();
                                    mapsActivity.updateLayoutState();
                                    DialogUtils.makeAlarmCanceledByVictimDialog(mapsActivity);
                                }
                            }, 0);
                        } else {
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            myIntent.putExtra("fromCrowdGuardGcmListenerService", true);
                            myIntent.putExtra("code", code);
                            startActivity(myIntent);
                        }
                    }

                    if (code == 3 && AccountManager.getEmergency() != null) {
                        // The nested "emergency" field is itself a JSON string, mapped to
                        // Emergency by Gson.
                        final Emergency emergency = new Gson().fromJson(new JSONObject(message).getString("emergency"), Emergency.class);
                        // The update is applied only when a map is open and neither the incoming
                        // nor the stored emergency is finished.
                        if (MapsActivity.getInstance() != null && !emergency.finished && AccountManager.getEmergency() != null && !AccountManager.getEmergency().finished) {
                            MainApplication.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // getInstance() is read again when the runnable runs, not when
                                    // it was posted; the map may have been destroyed in between.
                                    if (MapsActivity.getInstance() != null)
                                        MapsActivity.getInstance().updateEmergencyMap(emergency);
                                }
                            }, 0);
                        }
                    }

                    // Same reset path as code 2, but a timeout toast replaces the cancellation
                    // dialog.
                    if (code == 4 && AccountManager.getEmergency() != null) {
                        MainApplication.displayToast(getResources().getString(R.string.push_notification_emergency_timeout), "");
                        AccountManager.resetEmergency();
                        Intent updateLocationService = new Intent(this, UpdateLocationService.class);
                        stopService(updateLocationService);

                        //check if app has running mapsActivity
                        final MapsActivity mapsActivity = MapsActivity.getInstance();
                        Intent myIntent = new Intent(this, MapsActivity.class);
                        if (mapsActivity != null) {
                            MainApplication.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mapsActivity.emergency = null;
                                    mapsActivity.clearEmergencyMap();
                                    mapsActivity.updateLayoutState();
                                }
                            }, 0);
                        } else {
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            myIntent.putExtra("fromCrowdGuardGcmListenerService", true);
                            myIntent.putExtra("code", code);
                            startActivity(myIntent);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is only printed; the message is not retried.
                    e.printStackTrace();
                }
            }
        }
    }
}
