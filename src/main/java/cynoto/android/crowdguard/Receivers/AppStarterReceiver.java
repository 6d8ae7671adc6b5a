/*
 * Starts the application's background service each time a broadcast reaches this receiver. It
 * posts MainApplication.startService(true) to the UI thread with zero delay instead of calling it
 * inside onReceive.
 */
package cynoto.android.crowdguard.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cynoto.android.crowdguard.MainApplication;

/**
 * This receiver starts the application's background service
 */
public class AppStarterReceiver extends BroadcastReceiver {
    public AppStarterReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        MainApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                MainApplication.startService(true);
            }
        }, 0);

    }
}
