// Stand-in for the play-services GoogleApiClient: connecting always succeeds and is reported with
// onConnected on the main thread; location calls go to Android's LocationManager (see
// LocationServices).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /** Kept for the callers' sake only: connecting never fails here. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context.getApplicationContext(), callbacks);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    /** Called on the main thread once a connect() is through. */
    private final Runnable connectDone = new Runnable() {
        @Override
        public void run() {
            synchronized (GoogleApiClient.this) {
                if (!connecting) return;
                connecting = false;
                connected = true;
            }
            if (callbacks != null) callbacks.onConnected(null);
        }
    };

    GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The application context, for the location calls. */
    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connected || connecting) return;
        connecting = true;
        handler.post(connectDone);
    }

    /** Also drops the location updates requested through this client. */
    public void disconnect() {
        synchronized (this) {
            connecting = false;
            connected = false;
            handler.removeCallbacks(connectDone);
        }
        com.google.android.gms.location.LocationServices.FusedLocationApi.removeAll(this);
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public synchronized boolean isConnected() {
        return connected;
    }
}
