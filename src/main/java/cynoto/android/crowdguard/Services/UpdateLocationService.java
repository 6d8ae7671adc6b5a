/*
 * Keeps a foreground service running while an emergency is stored, collecting fused location fixes
 * and sending the latest one to the emergency map web task on each tick of the shared
 * TimerManager. onStartCommand reads the last known location and the stored emergency, reconnects
 * or builds the GoogleApiClient, starts the timer, takes a wake lock and schedules its own stop.
 * onConnected then requests high-accuracy updates, and onLocationChanged keeps the newest fix in
 * the location field that onTick reads. Each server answer is relayed over the default EventBus,
 * either as EmergencyMapChanged or as EmergencyFinished, after which the service stops. onDestroy
 * undoes the client, timer, wake lock and notification.
 */
package cynoto.android.crowdguard.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.MapsActivity;
import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.ErrorHandler;
import cynoto.android.crowdguard.Utilities.TimerManager;
import cynoto.android.crowdguard.Utilities.Utils;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.GetEmergencyMapTask;

import org.greenrobot.eventbus.EventBus;

public class UpdateLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, GetEmergencyMapTask.OnTaskCompleteListener, TimerManager.OnTimerTickListener {


    /**
     * Notification id passed to startForeground; every createNotification call reuses it, so the
     * ongoing notification is replaced rather than duplicated.
     */
    public static final int SERVICE_ID = 3623;

    public static final String TAG= UpdateLocationService.class.getSimpleName();

    LocationRequest locationRequest;
    GoogleApiClient googleApiClient;
    /**
     * Latest known fix: seeded from the best last known location on each start and overwritten
     * only by non-null updates; onTick sends it only when it is not null.
     */
    Location location;

    /**
     * Read from AccountManager on each start and never updated from server answers; while it is
     * null, every tick stops the service.
     */
    Emergency emergency;
    /**
     * Created while the service is constructed, so the delayed stop is posted to the main thread's
     * looper.
     */
    Handler stopHandler = new Handler();


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");

        location=Utils.getBestLastKnownLocation(this);
        emergency=AccountManager.getEmergency();

        // stopSelf only asks the system to stop; the method carries on, so the client, timer, wake
        // lock and notification below are still set up in this call.
        if(emergency==null)
            stopSelf();

        // An existing client has its updates removed before reconnect, so onConnected registers
        // the listener afresh; onCreate has already built a client, so even the first start takes
        // this branch.
        if(googleApiClient!=null) {
            if (googleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.reconnect();
        }
        else {
            buildGoogleApiClient();
        }

        // Started only when idle, so later starts neither restart the period nor add this listener
        // a second time.
        if(!TimerManager.getInstance().timeIsTicking) {
            TimerManager.getInstance().start(getResources().getInteger(R.integer.updating_map_in_emergency_period));
            TimerManager.getInstance().addOnTimerTickListener(this);
        }

        /***---   get wake lock   ---***/
        MainApplication.acquireWakeLock(UpdateLocationService.TAG, getResources().getInteger(R.integer.update_location_to_server_timeout));

        /***---   stopSelf.   ---***/
        // Each start replaces the delayed stop of the one before, so the service ends only once
        // the upload timeout has passed since the latest start.
        stopHandler.removeCallbacksAndMessages(null);
        // Fires after the same timeout given to the wake lock, so the service stops as the lock
        // runs out, removing the notification first.
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopForeground(true);
                stopSelf();
            }
        }, getResources().getInteger(R.integer.update_location_to_server_timeout));

        // Also called from onCreate, so the first start posts the notification twice under
        // SERVICE_ID.
        createNotification();

        // START_STICKY lets the system restart the service after killing it, possibly with a null
        // intent; the intent is never read here.
        return Service.START_STICKY;
    }


    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");

        /**---   builds google api client.   ---**/
        buildGoogleApiClient();

        createNotification();

        super.onCreate();
    }


    /**
     * Builds an ongoing notification that opens MapsActivity in a new task when tapped, then moves
     * the service to the foreground with it.
     */
    public void createNotification(){

        // intent to get called when the notification is press
        Intent notificationIntent = new Intent(this, MapsActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // set notification nodes
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.shield_green); //picture
        // The large icon is scaled to 128 by 128 pixels without filtering.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.service_notification_title)) // title
                .setContentText(getString(R.string.service_notification_content)) // content
                .setSmallIcon(R.drawable.shield_white) // icon
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false)) // scaled picture
                .setContentIntent(pendingIntent) // Provide the content intent, to be executed if it's clicked
                .setOngoing(true) // user can't remove notification
                .build();

        // This method move the Service to a foreground state, meaning that the system will be reluctant to ever kill it under normal memory conditions
        startForeground(SERVICE_ID, notification);


    }


    /**
     * Replaces googleApiClient with a new client that reports back to this service and connects
     * asynchronously; onConnected or onConnectionFailed follows.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    /**
     * Registers this service for high-accuracy updates built by Utils; any exception, such as a
     * SecurityException when location permission is missing, is only logged, leaving ticks to send
     * the last known fix.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "google api client connected");
        locationRequest=Utils.getHighAccuracyLocationRequest();

        // start location update
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch(Exception e) {
            Log.e(TAG, "location updates could not be requested", e);
        }
    }

    /**
     * Suspension and failure are not acted on; ticks keep sending whatever fix is stored.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    @Override
    public void onLocationChanged(Location location) { // new location received
        Log.v(TAG, "new location received");
        if(location!=null)
            this.location=location;

        // When the timer is idle it is restarted with a period of 2000 instead of the resource
        // value and this listener is added again; exceptions from the timer are swallowed, and the
        // fix is kept either way.
        if(!TimerManager.getInstance().timeIsTicking) {
            try {
                TimerManager.getInstance().finish();
                TimerManager.getInstance().start(2000);
                TimerManager.getInstance().addOnTimerTickListener(this);
            }catch (Exception e){}
        }
    }

    @Override
    public void onTick() {
        Log.v(TAG, "onTick");
        if(emergency!=null) {
            // Each tick fires one request with this service as completion listener: {emergency_id}
            // in the path takes the id, location is posted only when known, and the account token
            // is sent as bearer authentication.
            GetEmergencyMapTask getEmergencyMapTask = new GetEmergencyMapTask(this);

            getEmergencyMapTask.addIdParam("{emergency_id}", emergency.id);
            if(location!=null)
                getEmergencyMapTask.addPostParam("location", Utils.parseLatLngToString(Utils.getLatLng(location)));
            getEmergencyMapTask.setBearerAuthentication(AccountManager.getInstance().getToken());

            getEmergencyMapTask.execute();
        }
        else{
            stopSelf();
        }
    }


    /**---   Async Tasks Listeners   ---**/
    @Override
    public void onGetEmergencyMap(BaseTask.WebServiceRespond webServiceRespond, Emergency emergency) {
        // Three outcomes: a successful answer with an unfinished emergency is broadcast; a
        // successful answer with a finished emergency, or an error ErrorHandler maps to CODE2,
        // clears the stored emergency, broadcasts EmergencyFinished and stops; any other error is
        // ignored and the next tick tries again. For example ok true with finished true fails the
        // first test and passes the second. The parameter shadows the field, so the field keeps
        // the emergency read at start.
        Log.v(TAG, "onGetEmergencyMap");
        if(webServiceRespond.ok && !emergency.finished)
            EventBus.getDefault().post(new EmergencyMapChanged(emergency));
        // A finished emergency ends the live map just as the server's error code 2 does.
        else if(webServiceRespond.ok || ErrorHandler.getCode(getApplicationContext(), webServiceRespond.error) == ErrorHandler.CODE2){
            AccountManager.resetEmergency();
            EventBus.getDefault().post(new EmergencyFinished());
            stopForeground(true);
            stopSelf();
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so nothing can bind; the service runs only as a started service.
        return null;
    }

    /**
     * Inner, non-static event class, so each instance holds a reference to the service;
     * subscribers read the emergency from the latest successful answer.
     */
    public class EmergencyMapChanged { //eventbus event

        private Emergency emergency;

        public EmergencyMapChanged(Emergency emergency){
            this.emergency=emergency;
        }

        public Emergency getEmergency(){
            return this.emergency;
        }
    }

    /**
     * Carries no data; its type alone tells subscribers the emergency has ended.
     */
    public class EmergencyFinished{ //eventbus event
    }

    /**
     * Updates are removed only while the client is connected, because an unconnected client cannot
     * take the call. The client is disconnected either way, so one still connecting never reports
     * to the destroyed service.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroyed");

        /**---   stop locatin update   ---**/
        if(googleApiClient!=null) {
            if(googleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }

        // TimerManager is one shared instance, so this finishes the same timer that onStartCommand
        // and onLocationChanged check through timeIsTicking.
        MainApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                TimerManager.getInstance().finish();
            }
        }, 0);

        /***---   release wake lock   ---***/
        MainApplication.releaseWakeLock(UpdateLocationService.TAG);

        /**---   remove notification   ---**/
        stopForeground(true);

        super.onDestroy();
    }
}
