/*
 * Runs the main map screen, which shows the user's position on a Google map and lets them raise an
 * emergency, stop their own, or follow someone else's as a helper. Lifecycle callbacks, incoming
 * intents, EventBus events and web-task replies all lead into updateLayoutState. That method reads
 * the emergency stored in AccountManager and picks one of five layout states, which
 * changeLayoutStateTo applies to the shared view holder. An alarm is raised by dragging from the
 * help button, which ends in triggerAlarm, and stopped through a countdown or password dialog that
 * sends a stop task. Victim and helper markers are kept in markerMap and rebuilt from each
 * emergency snapshot.
 */
package cynoto.android.crowdguard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.orhanobut.dialogplus.DialogPlus;
import com.victor.loading.rotate.RotateLoading;
import com.wang.avi.AVLoadingIndicatorView;

import cynoto.android.crowdguard.Modules.DrawerItem;
import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.Services.TriggerService;
import cynoto.android.crowdguard.Services.UpdateLocationService;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.CountdownManager;
import cynoto.android.crowdguard.Utilities.DialogUtils;
import cynoto.android.crowdguard.Utilities.ErrorHandler;
import cynoto.android.crowdguard.Utilities.MediaManager;
import cynoto.android.crowdguard.Utilities.PermissionUtils;
import cynoto.android.crowdguard.Utilities.TimerManager;
import cynoto.android.crowdguard.Utilities.Utils;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.GetActiveEmergencyTask;
import cynoto.android.crowdguard.WebServices.QuitEmergencyTask;
import cynoto.android.crowdguard.WebServices.StartEmergencyTask;
import cynoto.android.crowdguard.WebServices.StopEmergencyTask;
import cynoto.android.crowdguard.gcm.GCMRegistrationIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This one object is the listener for the map, the Google API client, fused location updates, the
 * four emergency web tasks, the dialogs, and touch and drag events. Every asynchronous result
 * therefore comes back to this instance and changes its fields directly.
 */
public class MapsActivity extends FragmentActivity
        implements
        OnMapReadyCallback,
        DialogUtils.OnDialogClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        StartEmergencyTask.OnTaskCompleteListener,
        StopEmergencyTask.OnTaskCompleteListener,
        QuitEmergencyTask.OnTaskCompleteListener,
        GetActiveEmergencyTask.OnTaskCompleteListener,
        View.OnDragListener, View.OnTouchListener {

    /**
     * Set in onResume and cleared in onPause and onDestroy. getInstance therefore returns null
     * whenever the activity is not in the foreground, so callers must check for null.
     */
    static MapsActivity instance;
    final String TAG = this.getClass().getSimpleName();
    /**
     * Values passed to changeLayoutStateTo. The countdown state is built on top of
     * DANGERED_IN_EMERGENCY, and LOCATION_NOT_ENABLED is built on top of DEFAULT.
     */
    public static final int LAYOUT_STATE_DEFAULT = 1;
    public static final int LAYOUT_STATE_LOCATION_NOT_ENABLED = 2;
    public static final int LAYOUT_STATE_HELPER_IN_EMERGENCY = 3;
    public static final int LAYOUT_STATE_DANGERED_IN_EMERGENCY = 4;
    public static final int LAYOUT_STATE_DANGERED_EMERGENCY_COUNTDOWN = 5;
    /**
     * Must equal the length of both the name and description arrays built in initNavigationDrawer.
     * A larger value would throw ArrayIndexOutOfBoundsException in the loop that pairs them.
     */
    public static final int NAVIGATION_DRAWER_ITEMS_NUMBER = 11;
    /**
     * Static, so it outlives any one instance. initViewHolder replaces it on every onCreate, and
     * every layout method assumes it has already been set.
     */
    public static ViewHolder vh;
    /**
     * Local copy of the demo flag, updated only when the first drawer row toggles it.
     * updateActionBar checks both this field and AccountManager.getDemoMode.
     */
    boolean demoMode;
    /**
     * Origin flags read from the launching intent in handleIntent. onStart reads
     * fromCalculateDistanceService to wake the screen and then resets four of these flags to
     * false.
     */
    boolean fromTriggerService;
    boolean fromUpdateLocationService;
    boolean fromCalculateDistanceService;
    boolean fromCrowdGuardGcmListenerService;
    /**
     * Both flags default to true when the extra is missing. An intent from the distance service
     * therefore opens the help invitation dialog unless it explicitly sets that extra to false.
     */
    boolean openHelpInvitationDialog;
    boolean openCancelHelpInvitationDialog;
    DrawerLayout mDrawerLayout;
    GoogleMap googleMap;
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    /**
     * Latest known device position, written by onLocationChanged and initMap. It is the location
     * sent when raising an alarm or texting the first contact, and it stays null until some
     * provider returns a fix.
     */
    Location myLastLocation;
    Marker myLastMarker;
    Intent updateLocationServiceIntent;
    DialogPlus countdownDialog;
    DialogPlus noPermissionGrantedDialog;
    // The demo label in the action bar, kept so that a later repaint can remove it again.
    TextView demoModeTextView;
    /**
     * The state last applied by changeLayoutStateTo. updateActionBar reads it to paint the bar red
     * when location is off, so it is stored before updateActionBar runs.
     */
    int layoutState;
    boolean isPermissionGranted;
    /**
     * True between sending a start request and receiving its reply. While it is true,
     * onGetActiveEmergency ignores server results, so a reply saying no emergency is active cannot
     * reset the emergency being created.
     */
    boolean startEmergencyRequestPending;
    /**
     * When true, the next location callback unsubscribes this listener from the fused provider,
     * after that callback's location is still recorded.
     */
    boolean unregisterLocationUpdates;
    public Emergency emergency;
    private LinearLayout dragViewsLayout;
    /**
     * Markers currently drawn for an emergency, keyed by user id. Putting an id that already
     * exists replaces the stored handle. clearEmergencyMap removes every stored marker from the
     * map before starting a new empty table.
     */
    HashMap<String, Marker> markerMap = new HashMap<String, Marker>();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        initViewHolder();
        initNavigationDrawer();

        // Unregistered users are sent to the registration screen. finish ends this screen before
        // registration starts, and the else branch means no map or services are set up for them.
        if (!AccountManager.getInstance().isRegistered()) {
            finish();
            Intent intent = new Intent(this, RegisterActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        } else {

            // The map loads asynchronously. onMapReady stores it and calls initMap, so googleMap
            // stays null until that callback arrives.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            initGoogleApiClient();

            // Services, the stored emergency and intent handling are set up only when at least one
            // location permission is already held. Without one, this method does no emergency
            // setup.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The client only connects in onStart, so the last location comes from the
                // providers here.
                myLastLocation = Utils.getBestLastKnownLocation(this);
                // The trigger service and the push-registration service are started on every
                // permitted create. Repeated startService calls go to the already running service.
                startService(new Intent(this, TriggerService.class));
                startService(new Intent(this, GCMRegistrationIntentService.class));

                // Restores the emergency saved by earlier screens or services before handleIntent
                // reacts to the launch intent.
                emergency = AccountManager.getEmergency();
                handleIntent(getIntent());

            }

        }
    }

    /**
     * Applies a layout state by switching the view holder's visibility, then stores the state and
     * refreshes the action bar. Composite states recurse: LOCATION_NOT_ENABLED first applies
     * DEFAULT, and DANGERED_EMERGENCY_COUNTDOWN applies DANGERED_IN_EMERGENCY and opens a
     * countdown dialog. The recursive call stores its own state, so the outer call's final
     * assignment leaves the composite value. For example, passing 5 stores 4 and then 5. An
     * unknown value changes no views but is still stored.
     */
    public void changeLayoutStateTo(int layoutState) {
        if (layoutState == LAYOUT_STATE_DEFAULT) {
            vh.stop.setVisibility(View.GONE);
            vh.helpMe.setVisibility(View.VISIBLE);
            vh.helpMe.setEnabled(true);
            vh.heartBeat.setVisibility(View.GONE);
            vh.loading.setVisibility(View.GONE);
            vh.redLayout.setVisibility(View.GONE);
            vh.dangeredLocation.setVisibility(View.GONE);
            vh.police.setVisibility(View.GONE);
        }
        // Repeats the default settings after the recursive call. The only difference from DEFAULT
        // is that the help button stays visible but disabled.
        if (layoutState == LAYOUT_STATE_LOCATION_NOT_ENABLED) {
            changeLayoutStateTo(LAYOUT_STATE_DEFAULT);
            vh.stop.setVisibility(View.GONE);
            vh.helpMe.setVisibility(View.VISIBLE);
            vh.helpMe.setEnabled(false);
            vh.heartBeat.setVisibility(View.GONE);
            vh.loading.setVisibility(View.GONE);
            vh.redLayout.setVisibility(View.GONE);
            vh.dangeredLocation.setVisibility(View.GONE);
            vh.police.setVisibility(View.GONE);
        }

        // Checked before the DANGERED_IN_EMERGENCY block, so that block's views are set by the
        // recursive call and the later block does not run again for 5. The new dialog handle is
        // kept in countdownDialog.
        if (layoutState == LAYOUT_STATE_DANGERED_EMERGENCY_COUNTDOWN) {
            changeLayoutStateTo(LAYOUT_STATE_DANGERED_IN_EMERGENCY);
            countdownDialog = DialogUtils.makeCountdownDialog(this, this);
        }
        if (layoutState == LAYOUT_STATE_DANGERED_IN_EMERGENCY) {
            vh.stop.setVisibility(View.VISIBLE);
            vh.stop.setEnabled(true);
            vh.helpMe.setVisibility(View.GONE);
            vh.heartBeat.setVisibility(View.VISIBLE);
            vh.loading.setVisibility(View.GONE);
            vh.redLayout.setVisibility(View.VISIBLE);
            vh.dangeredLocation.setVisibility(View.GONE);
            vh.police.setVisibility(View.VISIBLE);
        }
        // Same as the victim's layout, except that the button that jumps to the victim's location
        // is shown.
        if (layoutState == LAYOUT_STATE_HELPER_IN_EMERGENCY) {
            vh.stop.setVisibility(View.VISIBLE);
            vh.stop.setEnabled(true);
            vh.helpMe.setVisibility(View.GONE);
            vh.heartBeat.setVisibility(View.VISIBLE);
            vh.loading.setVisibility(View.GONE);
            vh.redLayout.setVisibility(View.VISIBLE);
            vh.dangeredLocation.setVisibility(View.VISIBLE);
            vh.police.setVisibility(View.VISIBLE);
        }
        this.layoutState = layoutState;
        updateActionBar();

    }

    /**
     * Works out the layout from the current conditions. Location services being off takes
     * priority; otherwise the emergency stored in AccountManager decides. With no emergency, the
     * timer and the location upload service are stopped. With one, the upload service is started
     * with its id, and the layout depends on whether the current user owns it. Example: for the
     * user's own emergency while CountdownManager is still ticking, the state becomes
     * DANGERED_IN_EMERGENCY and then COUNTDOWN, which opens a countdown dialog again.
     */
    public void updateLayoutState() {

        updateActionBar();

        // Checked on every call, so turning location off while an emergency is active still
        // switches to the not-enabled layout and shows the prompt.
        if (!Utils.isLocationServiceEnable(getApplicationContext())) {
            changeLayoutStateTo(LAYOUT_STATE_LOCATION_NOT_ENABLED);
            DialogUtils.makeTurnOnLocationDialog(this);
        } else {
            emergency = AccountManager.getEmergency();
            if (emergency == null) {
                MainApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        TimerManager.getInstance().finish();
                        stopService(new Intent(MapsActivity.this, UpdateLocationService.class));
                    }
                }, 0);
                changeLayoutStateTo(LAYOUT_STATE_DEFAULT);
            } else {
                // The intent is rebuilt and started on every call with an emergency, so the upload
                // service always receives the current emergency id.
                updateLocationServiceIntent = new Intent(this, UpdateLocationService.class);
                updateLocationServiceIntent.putExtra("emergencyId", emergency.id);
                startService(updateLocationServiceIntent);
                // Ownership compares the emergency's user_id with the logged-in user's id. A null
                // user_id would throw here.
                boolean mine = emergency.user_id.equals(AccountManager.getInstance().getUser().id);
                if (mine) {
                    changeLayoutStateTo(LAYOUT_STATE_DANGERED_IN_EMERGENCY);
                    if (CountdownManager.getInstance().timeIsTicking) {
                        changeLayoutStateTo(LAYOUT_STATE_DANGERED_EMERGENCY_COUNTDOWN);
                    }
                } else {
                    changeLayoutStateTo(LAYOUT_STATE_HELPER_IN_EMERGENCY);
                }
            }

        }
    }

    /**
     * Repaints the custom action bar. It applies the default background, then the demo background
     * and a centered toast when the local demo flag is on, then the demo background again if the
     * stored flag is on, and finally red when the layout is LOCATION_NOT_ENABLED. Later checks
     * override earlier ones.
     */
    public void updateActionBar() {
        if (demoModeTextView == null) {
            demoModeTextView = new TextView(getApplicationContext());
        }
        TextView textView = demoModeTextView;

        //set default background
        vh.actionBarLayout.setBackgroundResource(R.drawable.actionbar_background);

        //set demo mode background
        if (demoMode) {

            vh.actionBarLayout.setBackgroundResource(R.drawable.actionbar_background_demo);
            vh.actionBarLayout.invalidate();
            vh.actionBarLayout.removeView(textView);
            textView.setText(R.string.demo_mode_on_text);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(20);
            textView.setPadding(85, 9, 0, 2);
            Toast toast = Toast.makeText(this, R.string.demo_mode_on_text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if (textView != null) {
                vh.actionBarLayout.addView(textView);
            }

        } else if (!demoMode) {
            vh.actionBarLayout.invalidate();
            vh.actionBarLayout.removeView(textView);
        }

        // Uses the stored flag, so the demo background also appears when the local demoMode field
        // has not been synced, for example right after onCreate.
        if (AccountManager.getDemoMode()) {
            vh.actionBarLayout.setBackgroundResource(R.drawable.actionbar_background_demo);
        }

        // Applied last, so the red location warning replaces any demo background.
        if (layoutState == LAYOUT_STATE_LOCATION_NOT_ENABLED) {
            vh.actionBarLayout.setBackgroundColor(getResources().getColor(R.color.red));
        }


    }

    /**
     * Reads the origin flags from an intent and reacts to each one: vibration for a trigger, a
     * dialog or alarm sound for a nearby emergency, teardown for certain push codes, and a map
     * refresh for a location update. The flags are independent, so one intent can run several
     * branches in the order written. The emergency field is first reloaded from AccountManager and
     * may be overwritten by later branches.
     */
    public void handleIntent(Intent intent) {
        fromTriggerService = intent.getBooleanExtra("fromTriggerService", false);
        fromUpdateLocationService = intent.getBooleanExtra("fromUpdateLocationService", false);
        fromCalculateDistanceService = intent.getBooleanExtra("fromCalculateDistanceService", false);
        fromCrowdGuardGcmListenerService = intent.getBooleanExtra("fromCrowdGuardGcmListenerService", false);
        openHelpInvitationDialog = intent.getBooleanExtra("openHelpInvitationDialog", true);
        openCancelHelpInvitationDialog = intent.getBooleanExtra("openCancelHelpInvitationDialog", true);

        emergency = AccountManager.getEmergency();

        // The vibration length comes from an integer resource. It is posted to the UI thread with
        // no delay.
        if (fromTriggerService) {
            MainApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(getResources().getInteger(R.integer.trigger_success_vibration_time));
                }
            }, 0);
        }

        // The relative extra adds a long toast before any dialog. The emergency id from the intent
        // is passed only to the invitation dialog.
        if (fromCalculateDistanceService) {
            boolean relative = intent.getBooleanExtra("relative", false);
            if (relative) {
                MainApplication.displayToast(getString(R.string.relative_in_danger), TAG, Toast.LENGTH_LONG);
            }
            String emergencyId = intent.getStringExtra("emergencyId");

            // With both dialog extras missing, both default to true and the invitation dialog is
            // chosen. The alarm sound with argument 1000 plays only when both extras are
            // explicitly false.
            if (openHelpInvitationDialog) {
                DialogUtils.makeHelpInvitationDialog(this, emergencyId, relative);
            } else if (openCancelHelpInvitationDialog) {
                // Passes the emergency reloaded from AccountManager, not the id carried by the
                // intent.
                DialogUtils.makeCancelHelpInvitationDialog(this, emergency);
            } else {
                MediaManager.getInstance(getApplicationContext()).playAlarm(1000);
            }
        }

        if (fromCrowdGuardGcmListenerService) {
            // A missing code becomes -1 and matches neither value. Codes 4 and 2 both clear the
            // local emergency, remove the markers, recompute the layout and show the
            // canceled-by-victim dialog. updateLayoutState reloads the emergency from
            // AccountManager, so the final layout follows what that store holds.
            int code = intent.getIntExtra("code", -1);
            if (code == 4 || code == 2) {
                emergency = null;
                clearEmergencyMap();
                updateLayoutState();
                DialogUtils.makeAlarmCanceledByVictimDialog(this);

            }
        }

        if (fromUpdateLocationService) {
            // The service sends the emergency as JSON. Gson returns null for a missing string, and
            // in that case the map is left unchanged.
            emergency = new Gson().fromJson(intent.getStringExtra("emergencyJson"), Emergency.class);
            if (emergency != null) {
                updateEmergencyMap(emergency);
            }
        }


    }

    /**
     * Stores the map used by every later marker and camera call, then configures it through
     * initMap.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        initMap();
    }

    /**
     * Runs once the client connected in onStart is ready. It builds the high-accuracy request from
     * Utils and subscribes this activity to fused updates, which arrive in onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        locationRequest = Utils.getHighAccuracyLocationRequest();

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, this);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Keeps the newest non-null fix in myLastLocation; a null update keeps the previous one.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Unsubscribing happens before the location is stored, so the update that triggers it is
        // still recorded.
        if (unregisterLocationUpdates) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        if (location != null) {
            myLastLocation = location;
        }

        // The marker placed by markMyLastLocation is removed on the first update. After that, only
        // the map's own location layer remains, if initMap enabled it.
        if (myLastMarker != null) {
            myLastMarker.remove();
        }
    }

    /**
     * Brings local state in line with the server. When no start request is pending and the call
     * succeeded, the active emergency is stored in or cleared from both this field and
     * AccountManager, and then the layout is recomputed. A failed response, or one arriving while
     * a start is pending, changes nothing.
     */
    @Override
    public void onGetActiveEmergency(BaseTask.WebServiceRespond respond, boolean active, boolean mine, Emergency emergency) {
        if (!startEmergencyRequestPending && respond.ok) {
            if (active) {
                this.emergency = emergency;
                AccountManager.setEmergency(emergency);
            } else {
                this.emergency = null;
                AccountManager.resetEmergency();
            }
            updateLayoutState();
        }
    }

    /**
     * Ends the pending start by re-enabling the help button and hiding the spinner before the
     * result is checked. On success the emergency is saved, the countdown starts, and the layout
     * is recomputed. On failure, error code 1 triggers a new lookup of the active emergency; any
     * other code falls back to texting the first contact the last location.
     */
    @Override
    public void onStartEmergency(BaseTask.WebServiceRespond respond, Emergency emergency) {
        startEmergencyRequestPending = false;
        vh.helpMe.setClickable(true);
        vh.loading.setVisibility(View.GONE);
        vh.loading.stop();

        if (respond.ok) {
            this.emergency = emergency;
            AccountManager.setEmergency(emergency);
            // The server returns the countdown as a string, and it is parsed as an int here. A
            // non-numeric value throws NumberFormatException.
            CountdownManager.getInstance().start(Integer.parseInt(emergency.countdown));
            updateLayoutState();
        } else {
            ErrorHandler.handleError(getApplicationContext(), respond.error);

            int code = ErrorHandler.getCode(getApplicationContext(), respond.error);
            if (code == ErrorHandler.CODE1) {
                // Queries the active emergency. Its result reaches onGetActiveEmergency, and
                // startEmergencyRequestPending was already cleared above, so that result is applied.
                GetActiveEmergencyTask getActiveEmergencyTask = new GetActiveEmergencyTask(this);
                getActiveEmergencyTask.setBearerAuthentication(AccountManager.getInstance().getToken());
                getActiveEmergencyTask.execute();
            } else {
                User user = AccountManager.getInstance().getUser();
                user.sendSMSToFirstContact(getApplicationContext(), Utils.parseLatLngToString(Utils.getLatLng(myLastLocation)));
            }
        }

    }

    /**
     * Reply to a helper's quit request. The stop button and spinner are restored first. Success
     * clears the emergency here and in AccountManager, removes all markers and recomputes the
     * layout; failure only reports the error.
     */
    @Override
    public void onQuitEmergency(BaseTask.WebServiceRespond respond, boolean ok) {
        vh.stop.setClickable(true);
        vh.loading.setVisibility(View.GONE);
        vh.loading.stop();

        if (respond.ok) {
            emergency = null;
            AccountManager.resetEmergency();
            clearEmergencyMap();
            updateLayoutState();
        } else {
            ErrorHandler.handleError(getApplicationContext(), respond.error);

        }

    }

    /**
     * Reply to the victim's stop request sent from onEnterPasswordCorrect. Success tears the
     * emergency down the same way a quit does.
     */
    @Override
    public void onStopEmergency(BaseTask.WebServiceRespond respond, Emergency emergency) {
        vh.stop.setClickable(true);
        vh.loading.setVisibility(View.GONE);
        vh.loading.stop();

        if (respond.ok) {
            this.emergency = null;
            AccountManager.resetEmergency();
            clearEmergencyMap();
            updateLayoutState();
        } else {
            ErrorHandler.handleError(getApplicationContext(), respond.error);

            int code = ErrorHandler.getCode(getApplicationContext(), respond.error);
            // Shows the heartbeat again after a failed stop, reversing what onEnterPasswordCorrect
            // hid when it sent the request.
            vh.heartBeat.setVisibility(View.VISIBLE);

            // Error code 1 still clears all local emergency state and markers, as on success.
            if (code == ErrorHandler.CODE1) {
                this.emergency = null;
                AccountManager.resetEmergency();
                clearEmergencyMap();
                updateLayoutState();
            }

        }

    }

    /**
     * Handles only the location request code, and only the first result is checked. Granting dismisses any
     * earlier refusal dialog and runs initMap again. Refusing shows the refusal dialog and keeps
     * its handle so a later grant can dismiss it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.PERMISSIONS_REQUEST_ACCESS_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (noPermissionGrantedDialog != null) {
                        noPermissionGrantedDialog.dismiss();
                    }
                    isPermissionGranted = true;
                    initMap();
                    googleApiClient.reconnect();
                } else {
                    isPermissionGranted = false;
                    noPermissionGrantedDialog = DialogUtils.makeNoPermissionGrantedDialog(this);
                }
                return;
            }
        }
    }

    /**
     * Intents delivered to a running instance go through the same handleIntent logic as onCreate.
     * setIntent is not called, so getIntent still returns the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Publishes this instance for getInstance and recomputes the layout from stored state right
     * away. It then asks the server for the active emergency, and onGetActiveEmergency corrects
     * the layout when the reply arrives.
     */
    @Override
    protected void onResume() {
        instance = this;
        updateLayoutState();

        GetActiveEmergencyTask getActiveEmergencyTask = new GetActiveEmergencyTask(this);
        getActiveEmergencyTask.setBearerAuthentication(AccountManager.getInstance().getToken());
        getActiveEmergencyTask.execute();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared here, so getInstance returns null while the screen is paused.
        instance = null;
        super.onPause();
    }

    /**
     * Registers for EventBus and connects the API client. Both are undone in onStop, so bus events
     * and location updates arrive only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        googleApiClient.connect();
        // When the launch came from the distance service, the window goes full screen, turns the
        // screen on, shows over the lock screen, dismisses the keyguard and keeps the screen on.
        if (fromCalculateDistanceService) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        // The flags are reset after use, so a later restart with no new intent does not add the
        // window flags again.
        fromTriggerService = false;
        fromCalculateDistanceService = false;
        fromCrowdGuardGcmListenerService = false;
        fromUpdateLocationService = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart in reverse order, ending bus delivery and location updates before the
        // activity stops.
        EventBus.getDefault().unregister(this);
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Clears the static handle on destruction.
     */
    @Override
    protected void onDestroy() {
        instance = null;

        // With no active emergency, the timer and upload service are stopped. An active emergency
        // leaves the service running, so location uploads continue after the screen is gone.
        if (emergency == null) {
            MainApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                TimerManager.getInstance().finish();
                stopService(new Intent(MapsActivity.this, UpdateLocationService.class));
                }
            }, 0);

        }
        super.onDestroy();
    }

    /**
     * Opens the password dialog after the delay of 700 given to runOnUIThread.
     * onEnterPasswordDismiss uses the same delay to bring the countdown back.
     */
    @Override
    public void onCountdownEnterPasswordClick() {
        MainApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.makeEnterPasswordDialog(MapsActivity.this, MapsActivity.this);
            }
        }, 700);
    }

    /**
     * Recomputes the layout when the countdown ends. The countdown layout is entered again only
     * while CountdownManager still reports timeIsTicking.
     */
    @Override
    public void onCountdownFinish() {
        updateLayoutState();
    }

    /**
     * A correct password cancels the alarm. The countdown is finished, a stop request is sent for
     * the current emergency, and the stop button is locked with the spinner shown until
     * onStopEmergency restores them. The emergency must be non-null here, or reading its id
     * throws.
     */
    @Override
    public void onEnterPasswordCorrect() {


        // Posted with no delay, so the countdown is finished on the UI thread. The stop request
        // below is sent without waiting for it.
        MainApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                CountdownManager.getInstance().finish();
            }
        }, 0);

        StopEmergencyTask stopEmergencyTask = new StopEmergencyTask(this);
        stopEmergencyTask.addIdParam("{emergency_id}", emergency.id);
        stopEmergencyTask.setBearerAuthentication(AccountManager.getInstance().getToken());
        stopEmergencyTask.execute();
        // The heartbeat is hidden while the request is in flight. onStopEmergency shows it again
        // only on failure.
        vh.stop.setClickable(false);
        vh.loading.setVisibility(View.VISIBLE);
        vh.loading.start();
        vh.heartBeat.setVisibility(View.GONE);
        MainApplication.displayToast(getString(R.string.canceling_alarm), "");

    }

    /**
     * Closing the password dialog without a correct entry brings the countdown dialog back after
     * the delay, but only while the countdown is still running. The new dialog is not stored in
     * countdownDialog.
     */
    @Override
    public void onEnterPasswordDismiss() {
        MainApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (CountdownManager.getInstance().timeIsTicking) {
                    DialogUtils.makeCountdownDialog(MapsActivity.this, MapsActivity.this);
                }
            }
        }, 700);
    }

    /**
     * Required by the dialog listener interface; this screen does nothing with the relatives list.
     */
    @Override
    public void onAddRelativeOk(List<User> relativeList) {
    }


    /**
     * Places one "my last location" marker and animates the camera there at the default zoom from
     * resources. Any earlier marker is removed first, so at most one exists.
     */
    private void markMyLastLocation(Location location) {
        if (location != null) {
            MainApplication.displayToast(getString(R.string.my_last_location), "");
            // Reads the field, not the parameter. Both callers pass myLastLocation itself, so the
            // null check on the parameter covers this read.
            LatLng latLng = new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude());
            if (myLastMarker != null) {
                myLastMarker.remove();
            }

            myLastMarker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(getString(R.string.my_last_location))
                    .icon(BitmapDescriptorFactory.defaultMarker(120)));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(getResources().getInteger(R.integer.default_map_zoom)).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }
    }

    /**
     * Redraws an emergency from a snapshot. A null or finished emergency leaves the existing
     * markers untouched; otherwise all markers are cleared and rebuilt. The victim marker is drawn
     * only when someone else owns the emergency, at the victim's live location if it parses and
     * otherwise at the emergency's stored location. Each helper other than the current user gets a
     * marker if their location parses. Example: a helper viewing an emergency with two helpers
     * sees one victim marker and one helper marker.
     */
    public void updateEmergencyMap(Emergency emergency) {
        Log.v(TAG, "Updating emergency map");
        if (emergency == null || emergency.finished) {
            return;
        }
        clearEmergencyMap();

        // If emergency.user is null, no victim marker is drawn and the jump button keeps its
        // previous target. When neither location parses, the jump button is given null and does
        // nothing.
        if (emergency.user != null && !AccountManager.getInstance().getUser().id.equals(emergency.user.id)) {
            if (Utils.parseStringToLatLng(emergency.user.location) != null) {
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(Utils.parseStringToLatLng(emergency.user.location))
                        .title("HELP")
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.dangered_guy)));
                markerMap.put(emergency.user.id, marker);
                setDangeredGuyOnClickListener(emergency.user.location);
            } else if (Utils.parseStringToLatLng(emergency.location) != null) {
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(Utils.parseStringToLatLng(emergency.location))
                        .title("HELP")
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.dangered_guy)));
                markerMap.put(emergency.user.id, marker);
                setDangeredGuyOnClickListener(emergency.location);
            } else {
                setDangeredGuyOnClickListener(null);
            }

        }

        // helpers must be non-null; an empty list adds no markers. Each helper's marker is stored
        // under that helper's id.
        for (User user : emergency.helpers) {
            if (!AccountManager.getInstance().getUser().id.equals(user.id)) {
                if (Utils.parseStringToLatLng(user.location) != null) {
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(Utils.parseStringToLatLng(user.location))
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.helper_guy)));
                    markerMap.put(user.id, marker);
                }
            }

        }


    }

    /**
     * Removes every stored marker from the map.
     */
    public void clearEmergencyMap() {
        for (Map.Entry<String, Marker> pair : markerMap.entrySet()) {
            pair.getValue().remove();
        }
        // A new table is swapped in after the loop, so nothing is removed from the map that is
        // being iterated.
        markerMap = new HashMap<String, Marker>();
    }

    /**
     * Sets the map type and zoom controls. When the app-level permission check and a platform
     * location permission both hold, it marks the last location and turns on the built-in location
     * layer. The fused provider's last location is used first, once the client is connected; when
     * it is null or the client is not connected yet,
     * Utils.getBestLastKnownLocation supplies a fallback, and markMyLastLocation does nothing if
     * that is also null.
     */
    public void initMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The built-in my-location button is hidden; the view holder's myLocation button does that
        // job using myLastLocation.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        if (PermissionUtils.isPermissionGranted(this) && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)) {
            myLastLocation = googleApiClient.isConnected() ? LocationServices.FusedLocationApi
                    .getLastLocation(googleApiClient) : null;

            // Both branches store the result in myLastLocation, so later alarm requests use
            // whichever source returned a fix.
            if (myLastLocation != null) {
                markMyLastLocation(myLastLocation);
            } else {
                myLastLocation = Utils.getBestLastKnownLocation(this);
                markMyLastLocation(myLastLocation);
            }

            googleMap.setMyLocationEnabled(true);

        }
    }

    /**
     * Builds the client with the location API but does not connect it; onStart connects and onStop
     * disconnects. It must run before onStart and initMap, which read googleApiClient.
     */
    protected synchronized void initGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Builds the eleven drawer rows from parallel name and description arrays and handles item
     * clicks by position. The profile and version rows take their descriptions from the stored
     * user and package info, falling back to the unknown string. The demo row's description set
     * here is replaced by DrawerItemAdapter.getView, which chooses active or inactive text from
     * the stored flag each time the row is drawn.
     */
    public void initNavigationDrawer() {
        String crowdGuardVersion = getString(R.string.unknown);
        String mainUserPhoneNumber = getString(R.string.unknown);
        String demoMode = "";

        if (MainApplication.preferences.getBoolean("demoMode", false)) {
            demoMode = getString(R.string.drawer_demo_mode_active);
        } else {
            demoMode = getString(R.string.drawer_demo_mode_active);
        }

        // Any lookup failure, including a missing package entry, is caught and printed, and the
        // unknown defaults stay in place.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            crowdGuardVersion = String.valueOf(pInfo.versionName);
            if (AccountManager.getInstance().getUser() != null) {
                mainUserPhoneNumber = AccountManager.getInstance().getUser().phone;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] mNavigationDrawerItemNames = {
                getString(R.string.drawer_demo_mode),
                getString(R.string.drawer_invite_friends),
                getString(R.string.drawer_contacts),
                getString(R.string.drawer_feedback),
                getString(R.string.drawer_police_number_selection),
                getString(R.string.drawer_tutorial),
                getString(R.string.drawer_profile),
                getString(R.string.drawer_change_passcode),
                getString(R.string.drawer_version),
                getString(R.string.drawer_privacy),
                getString(R.string.drawer_logout)

        };

        String[] mNavigationDrawerItemDescriptions = {
                demoMode,
                getString(R.string.drawer_invite_friends_desc),
                getString(R.string.drawer_contact_desc),
                getString(R.string.drawer_feedback_desc),
                getString(R.string.drawer_police_desc),
                getString(R.string.drawer_tutorial_desc),
                mainUserPhoneNumber,
                getString(R.string.drawer_change_passcode_desc),
                crowdGuardVersion,
                getString(R.string.drawer_privacy_desc),
                getString(R.string.drawer_logout_desc)
        };

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Index i pairs names[i] with descriptions[i]. Reordering one array without the other
        // mislabels rows, and the click handler below depends on these positions.
        DrawerItem drawerItems[] = new DrawerItem[NAVIGATION_DRAWER_ITEMS_NUMBER];
        for (int i = 0; i < NAVIGATION_DRAWER_ITEMS_NUMBER; i++) {
            drawerItems[i] = new DrawerItem(mNavigationDrawerItemNames[i], mNavigationDrawerItemDescriptions[i]);
        }
        final DrawerItemAdapter adapter = new DrawerItemAdapter(this, drawerItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Flips the stored demo flag, syncs the local copy, repaints the action bar and
                // redraws the rows, so the first row's text and background follow the new value.
                if (i == 0) {
                    if (AccountManager.getDemoMode()) {
                        AccountManager.setDemoMode(false);
                    } else {
                        AccountManager.setDemoMode(true);
                    }

                    MapsActivity.this.demoMode = AccountManager.getDemoMode();

                    updateActionBar();
                    adapter.notifyDataSetChanged();
                }
                // Opens a share chooser for the invitation text. NEW_TASK is set on the chooser
                // intent.
                if (i == 1) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_friends_subject_text));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends_content_to_send));
                    Intent showIntent = Intent.createChooser(intent, getString(R.string.invite_friends_title));
                    showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(showIntent);

                }
                // Positions 2 and 7 open the same profile screen, told apart by a layoutState
                // extra of 0 or 1.
                if (i == 2) {
                    Intent intent = new Intent(MapsActivity.this, EditProfileActivity.class);
                    intent.putExtra("layoutState", 0);
                    startActivity(intent);
                }

                if (i == 3) {
                    onFeedBackClick();
                }

                if (i == 4) {
                    DialogUtils.makeAddPoliceNumberDialog(MapsActivity.this);
                }
                if (i == 5) {
                    Intent intent = new Intent(MapsActivity.this, TutorialActivity.class);
                    startActivity(intent);
                }
                // Positions 6 and 8, which show the phone number and version, have no click branch
                // and do nothing when tapped.
                if (i == 7) {
                    Intent intent = new Intent(MapsActivity.this, EditProfileActivity.class);
                    intent.putExtra("layoutState", 1);
                    startActivity(intent);
                }

                // A full-screen light dialog reuses the privacy layout. Its accept view is
                // relabeled as exit and only dismisses the dialog.
                if (i == 9) {
                    final Dialog dialog = new Dialog(MapsActivity.this, android.R.style.Theme_Light);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.activity_privacy);
                    dialog.show();
                    TextView accept = ((TextView) dialog.findViewById(R.id.accept));
                    accept.setText(R.string.exit);

                    accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
                // Logout is left to DialogUtils, which receives this activity as its context.
                if (i == 10) {
                    DialogUtils.makeLogoutDialog(MapsActivity.this);
                }
            }
        });
    }

    /**
     * Opens a chooser for an email intent with a fixed recipient, subject and empty body. It also
     * asks the package manager for every activity that handles plain-text sends, and adds each one
     * to the chooser as an extra labeled entry with that app's label and icon.
     */
    private void onFeedBackClick() {
        Resources resources = getResources();

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"contact@feedback.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject_text));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Intent openInChooser = Intent.createChooser(emailIntent, resources.getString(R.string.feedback_title));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // Each extra entry sends the same mail to that app's own send screen.
            Intent intent = new Intent(emailIntent).setType("text/plain").setPackage(null)
                    .setComponent(new ComponentName(packageName, ri.activityInfo.name));
            // When an app's package name contains this fragment, setPackage is applied to
            // emailIntent. If several match, the last one wins.
            if (packageName.contains("android.gm")) {
                emailIntent.setPackage(packageName);
            }
            intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
        }
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

        // The labeled entries are passed as initial intents and are listed alongside the chooser's
        // own targets.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }


    /**
     * Adapter for the drawer rows, holding the same array it passes to ArrayAdapter. mContext must
     * be an Activity because getView casts it to get the inflater.
     */
    public class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {
        Context mContext;
        DrawerItem drawerItems[] = null;

        public DrawerItemAdapter(Context context, DrawerItem[] drawerItems) {
            super(context, R.layout.list_item_drawer, drawerItems);
            this.mContext = context;
            this.drawerItems = drawerItems;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Inflates a new row for each call and applies the app font to the name and
            // description.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            View listItem = inflater.inflate(R.layout.list_item_drawer, parent, false);

            LinearLayout layout = (LinearLayout) listItem.findViewById(R.id.layout);
            TextView textViewName = (TextView) listItem.findViewById(R.id.textViewName);
            TextView textViewDescription = (TextView) listItem.findViewById(R.id.textViewDescription);
            TextView english = (TextView) listItem.findViewById(R.id.english);
            TextView persian = (TextView) listItem.findViewById(R.id.persian);
            ProgressBar downloadProgressBar = (ProgressBar) listItem.findViewById(R.id.downloadProgressBar);
            LinearLayout languageLayout = (LinearLayout) listItem.findViewById(R.id.languageLayout);

            MainApplication.setFont(textViewName);
            MainApplication.setFont(textViewDescription);

            DrawerItem drawerItem = drawerItems[pos];

            textViewName.setText(drawerItem.name);
            textViewDescription.setText(drawerItem.description);
            layout.setBackgroundColor(getResources().getColor(R.color.background));

            // Row 0 is redrawn from the stored demo flag every time. Active gets the active text
            // and a dark background; inactive gets the inactive text and the normal background set
            // just above.
            if (AccountManager.getDemoMode() && pos == 0) {

                textViewDescription.setText(getString(R.string.drawer_demo_mode_active));
                layout.setBackgroundColor(getResources().getColor(R.color.background_dark));
            }

            if (!AccountManager.getDemoMode() && pos == 0) {

                textViewDescription.setText(getString(R.string.drawer_demo_mode_inactive));
            }


            return listItem;
        }
    }

    /**
     * Creates a new static view holder, binds every view and attaches the listeners. It must run
     * before updateActionBar or any layout change, because those use vh. The help button starts a
     * drag on touch instead of a click, and four views are registered as drop targets.
     */
    public void initViewHolder() {

        vh = new ViewHolder();

        vh.menu = (ImageView) findViewById(R.id.menu);
        vh.myLocation = (ImageView) findViewById(R.id.myLocation);
        vh.dangeredLocation = (ImageView) findViewById(R.id.dangeredLocation);
        vh.police = (ImageView) findViewById(R.id.police);
        vh.helpMe = (Button) findViewById(R.id.helpMe);
        vh.stop = (Button) findViewById(R.id.stop);
        vh.loading = (RotateLoading) findViewById(R.id.loading);
        vh.heartBeat = (AVLoadingIndicatorView) findViewById(R.id.heartBeat);
        vh.actionBarLayout = (RelativeLayout) findViewById(R.id.actionBarLayout);
        vh.redLayout = findViewById(R.id.redLayout);

        // Called before layoutState is set, so only the demo checks can take effect on this first
        // repaint.
        updateActionBar();

        dragViewsLayout = (LinearLayout) findViewById(R.id.dragViews);
        // The drop targets stay hidden until a touch on the help button starts a drag in onTouch.
        dragViewsLayout.setVisibility(View.INVISIBLE);
        //Drag Listeners
        findViewById(R.id.cancel_alarm_view).setOnDragListener(this);
        // Only the cancel view cancels. A drop on the drop layout, the action bar or the drawer
        // root reaches onDrag with a different id and raises the alarm.
        findViewById(R.id.dragViews).setOnDragListener(this);
        findViewById(R.id.actionBarLayout).setOnDragListener(this);
        findViewById(R.id.drawer_layout).setOnDragListener(this);


        vh.helpMe.setOnTouchListener(this);
        MainApplication.setBoldFont(vh.helpMe);

        // The click and long-click handlers do the same thing: the emergency's owner gets the
        // password dialog, and a helper gets the cancel-help dialog. Both need emergency to be
        // non-null, which holds while the stop button is shown in an emergency layout.
        vh.stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AccountManager.getInstance().getUser().id.equals(emergency.user_id)) {
                    DialogUtils.makeEnterPasswordDialog(MapsActivity.this, MapsActivity.this);
                } else {
                    DialogUtils.makeCancelHelpInvitationDialog(MapsActivity.this, emergency);
                }
            }
        });

        vh.stop.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (AccountManager.getInstance().getUser().id.equals(emergency.user_id)) {
                    DialogUtils.makeEnterPasswordDialog(MapsActivity.this, MapsActivity.this);
                } else {
                    DialogUtils.makeCancelHelpInvitationDialog(MapsActivity.this, emergency);
                }
                return true;
            }
        });


        // Toggles the left drawer open or closed.
        vh.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
        vh.myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a location is known; otherwise animates the camera to it at
                // the default zoom.
                if (myLastLocation != null) {

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(Utils.getLatLng(myLastLocation))
                            .zoom(getResources().getInteger(R.integer.default_map_zoom)).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

            }
        });

        // Calls the police through the stored user. This handler is active whenever the police
        // button is visible, which is only in the emergency layouts.
        vh.police.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User user = AccountManager.getInstance().getUser();
                user.callPolice(getApplicationContext());
            }
        });

    }

    /**
     * Replaces the jump button's listener with one bound to the location string given at call
     * time. Later marker updates must call this again to move the target, and a null location
     * makes the button do nothing.
     */
    public void setDangeredGuyOnClickListener(final String location) {
        vh.dangeredLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (location != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(Utils.parseStringToLatLng(location))
                            .zoom(getResources().getInteger(R.integer.default_map_zoom)).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });
    }

    /**
     * Chooses how to raise the alarm. Offline, it texts the first contact the last location and
     * calls the police. Online with location services off, it prompts the user to turn them on and
     * texts the contact. Otherwise it sends a start request with the location, state, countdown,
     * timeout and demo flag, and locks the help button behind a spinner until onStartEmergency
     * replies.
     */
    private void triggerAlarm() {
        // Being offline is checked first, so without a connection the location prompt is never
        // shown, even if location is also off.
        if (!BaseTask.isOnline()) {
            User user = AccountManager.getInstance().getUser();
            user.sendSMSToFirstContact(getApplicationContext(), Utils.parseLatLngToString(Utils.getLatLng(myLastLocation)));
            user.callPolice(this);
        } else if (!Utils.isLocationServiceEnable(getApplicationContext())) {
            DialogUtils.makeTurnOnLocationDialog(MapsActivity.this);
            User user = AccountManager.getInstance().getUser();
            user.sendSMSToFirstContact(getApplicationContext(), Utils.parseLatLngToString(Utils.getLatLng(myLastLocation)));
        } else {

            // Set before the request is sent, so an active-emergency reply that arrives in the
            // meantime is ignored by onGetActiveEmergency.
            startEmergencyRequestPending = true;
            StartEmergencyTask startEmergencyTask = new StartEmergencyTask(MapsActivity.this);
            startEmergencyTask.addPostParam("location", Utils.parseLatLngToString(Utils.getLatLng(myLastLocation)));
            startEmergencyTask.addPostParam("state", "strong");
            // Countdown and timeout come from integer resources and are sent as decimal strings.
            // The countdown returned in the server's emergency then drives CountdownManager in
            // onStartEmergency.
            startEmergencyTask.addPostParam("countdown", String.valueOf(getResources().getInteger(R.integer.emergency_countdown)));
            startEmergencyTask.addPostParam("timeout", String.valueOf(getResources().getInteger(R.integer.emergency_time_out)));
            startEmergencyTask.addPostParam("demo", String.valueOf(AccountManager.getDemoMode()));
            startEmergencyTask.setBearerAuthentication(AccountManager.getInstance().getToken());
            startEmergencyTask.execute();

            // The heartbeat is hidden while the request is pending. The layout change after the
            // reply decides whether it appears again.
            vh.helpMe.setClickable(false);
            vh.loading.setVisibility(View.VISIBLE);
            vh.loading.start();
            vh.heartBeat.setVisibility(View.GONE);
        }

    }


    /**
     * Bus events from the upload service arrive only between onStart and onStop. A changed
     * snapshot redraws the markers through updateEmergencyMap.
     */
    @Subscribe
    public void onEmergencyMapChanged(UpdateLocationService.EmergencyMapChanged event) {
        updateEmergencyMap(event.getEmergency());
    }

    /**
     * A finished emergency clears the local field and markers, then updateLayoutState reloads from
     * AccountManager to choose the layout.
     */
    @Subscribe
    public void onEmergencyFinished(UpdateLocationService.EmergencyFinished event) {
        emergency = null;
        clearEmergencyMap();
        updateLayoutState();
    }

    /**
     * Acts only on drops. Over the cancel view it just shows a toast; over any other registered
     * view it shows the triggered toast and calls triggerAlarm. Returning true for every event
     * keeps all registered views receiving the rest of the drag.
     */
    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        View draggedView = (View) dragEvent.getLocalState();
        //Handle the dragged view being dropped over a drop view//
        if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
            if (view.getId() == R.id.cancel_alarm_view) {
                Toast.makeText(MapsActivity.this, R.string.alarm_cancel,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MapsActivity.this, R.string.alarm_triggered_text,
                        Toast.LENGTH_SHORT).show();
                triggerAlarm();
            }
            // The dragged view, which onTouch passed as local state, is shown again and the drop
            // targets are hidden, whichever target received the drop.
            draggedView.setVisibility(View.VISIBLE);
            dragViewsLayout.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * A press on the help button reveals the drop targets, starts a drag with a shadow of the
     * button, passes the button as local state, and hides it. onDrag shows it again on drop.
     * Actions other than down and cancel return false and are left to the view's default handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            dragViewsLayout.setVisibility(View.VISIBLE);
            //Instantiates the drag shadow builder.
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
            //Starts the drag, passing the touched view as local state//
            view.startDrag(null,
                    myShadow,
                    view,
                    0
            );
            //Set the visibility of the view to be invisible//
            view.setVisibility(View.INVISIBLE);
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // On a cancelled touch, a click on the drop layout shows the help button again and
            // hides the layout with GONE rather than INVISIBLE.
            dragViewsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vh.helpMe.setVisibility(View.VISIBLE);
                    dragViewsLayout.setVisibility(View.GONE);
                }
            });
            return true;
        } else {
            return false;
        }

    }

    /**
     * Holds the views that the layout-state methods toggle. The fields are package-private and
     * filled in by initViewHolder.
     */
    public static class ViewHolder {
        ImageView menu, myLocation, dangeredLocation, police;
        Button helpMe, stop;
        RotateLoading loading;
        AVLoadingIndicatorView heartBeat;
        RelativeLayout actionBarLayout;
        View redLayout;
    }

    /**
     * Returns the foreground instance, or null when none is resumed.
     */
    public static MapsActivity getInstance(){
        return instance;
    }

}
