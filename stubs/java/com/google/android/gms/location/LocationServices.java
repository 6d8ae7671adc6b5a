// Stand-in for the play-services LocationServices: the fused location API hands on to Android's
// LocationManager (gps, network and any other provider but passive).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocation FusedLocationApi = new FusedLocation();

    public static class FusedLocation {
        /** Each LocationListener's LocationManager listener, and the client it was requested on. */
        private final Map<LocationListener, Forward> forwards = new HashMap<>();

        FusedLocation() {
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest last-known fix among the enabled providers, or null. As the real API, it needs a connected client. */
        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            LocationManager manager = manager(client);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        /** Fixes reach the listener on the main thread. A second request for a listener replaces the first. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            LocationManager manager = manager(client);
            Forward forward = new Forward(client, listener);
            for (String provider : manager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0f, forward, Looper.getMainLooper());
                }
            }
            synchronized (forwards) {
                forwards.put(listener, forward);
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Forward forward;
            synchronized (forwards) {
                forward = forwards.remove(listener);
            }
            if (forward != null) manager(forward.client).removeUpdates(forward);
        }

        /** Called by GoogleApiClient.disconnect: a client's requests end with it. */
        public void removeAll(GoogleApiClient client) {
            synchronized (forwards) {
                for (Iterator<Forward> i = forwards.values().iterator(); i.hasNext(); ) {
                    Forward forward = i.next();
                    if (forward.client == client) {
                        i.remove();
                        manager(client).removeUpdates(forward);
                    }
                }
            }
        }
    }

    private static class Forward implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Forward(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }
    }
}
