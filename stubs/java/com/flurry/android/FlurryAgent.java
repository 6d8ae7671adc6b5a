// Stand-in for the Flurry analytics agent: sends nothing, only logs with android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static volatile boolean logEnabled;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        if (logEnabled) Log.i(TAG, "init");
    }

    public static void logEvent(String event) {
        if (logEnabled) Log.i(TAG, "event: " + event);
    }
}
