/*
 * Obtains one location and passes it to MainApplication.updateLocation, then stops. onCreate
 * builds and connects a GoogleApiClient, and onConnected asks the fused provider for
 * balanced-power updates. The first non-null update is delivered, after which updates are removed
 * and the client is disconnected. If location services are off, the best last known location is
 * sent at once. Otherwise a timer sends the best last known location if no update arrives within
 * the configured wait. The locationSent flag, checked under lock, lets at most one of these paths
 * deliver a location per service instance.
 */
package cynoto.android.crowdguard.Services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.Utilities.Utils;

/**
 * This service requests a new location and notifies the MainApplication (see onLocationChanged method),
 * then it closes itself
 */
public class RequestLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String TAG = RequestLocationService.class.getSimpleName();
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    /**
     * Set once a location has been delivered; after that, a late fix or an expiring timer sends
     * nothing further.
     */
    boolean locationSent;
    Object lock = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        // Because onCreate has already built the client, every start, including the first,
        // reconnects it, and onConnected then requests updates anew. Updates are removed first
        // only while the client is connected.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.reconnect();
        }
        // The wake lock lasts for the wait time plus 2000 ms; for example, a 30000 ms wait gives
        // 32000 ms. onLocationChanged or onDestroy releases it.
        MainApplication.acquireWakeLock(TAG, getResources().getInteger(R.integer.time_to_wait_for_new_location_from_trigger) + 2000);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        buildGoogleApiClient();
        Log.v(TAG, "onCreated");
        // With location services off, there is no point waiting for a fix, so the last known
        // location is delivered and no timer is posted.
        synchronized (lock) {
            //Checking if we must request a new location
            if (!Utils.isLocationServiceEnable(this)) {
                Location myLocation = Utils.getBestLastKnownLocation(this);
                MainApplication.updateLocation(myLocation);
                locationSent = true;
                stopSelf();
                return;
            }
        }
        //Stop the service if no new location has arrived for a long time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!locationSent) {
                        Location myLocation = Utils.getBestLastKnownLocation(RequestLocationService.this);
                        MainApplication.updateLocation(myLocation);
                        locationSent = true;
                        stopSelf();
                    }
                }
            }
        }, getResources().getInteger(R.integer.time_to_wait_for_new_location_from_trigger));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "google api client connected");
        locationRequest = Utils.getBalancedPowerAccuracyLocationRequest();
        try {
            // An exception here is swallowed, which leaves the fallback timer as the only way a
            // location gets delivered.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (googleApiClient) {
            Log.v(TAG, "new location received");
            synchronized (lock) {
                // Null fixes are ignored and only the first fix counts. Updates are removed and
                // the client disconnected before the service stops.
                if (location != null && !locationSent) {
                    locationSent = true;
                    MainApplication.updateLocation(location);
                    if (googleApiClient != null) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                        googleApiClient.disconnect();
                    }
                    MainApplication.releaseWakeLock(TAG);
                    stopSelf();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroyed");
        if (googleApiClient != null) {
            // Removing updates needs a connected client, so it is skipped while the client is
            // still connecting.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            // Also when still connecting, so the client never reports to the destroyed service.
            googleApiClient.disconnect();
        }
        // Releasing the wake lock here covers the paths that stop the service without releasing
        // it: location services off, and the timer.
        MainApplication.releaseWakeLock(TAG);
        super.onDestroy();
    }
}
