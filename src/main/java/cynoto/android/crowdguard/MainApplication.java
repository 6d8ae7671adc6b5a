/*
 * Holds process-wide static state and helpers shared by the app's screens and services. onCreate
 * fills the static context, a main-thread Handler, the preferences file and the typefaces, and the
 * other static helpers read these, so they depend on the application object having been created
 * first. A received location goes through updateLocation to the listeners registered with
 * addOnLocationUpdateFromService. Toasts and delayed runnables are posted to the main looper, so
 * callers may run on any thread, and partial wake locks are cached by key in wakeLockMap.
 */
package cynoto.android.crowdguard;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import cynoto.android.crowdguard.Services.RequestLocationService;
import cynoto.android.crowdguard.Services.TriggerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MainApplication extends Application {
    public final static String TAG = MainApplication.class.getSimpleName();

    /**
     * Volatile so that threads other than the main one see the values written in onCreate.
     */
    public static volatile Context applicationContext = null;
    public static volatile Handler applicationHandler = null;
    /**
     * One wake lock per key; the key is also passed as the wake lock's tag when it is created.
     */
    public static Map<String, PowerManager.WakeLock> wakeLockMap = new Hashtable<String, PowerManager.WakeLock>();

    public final static String PRIVACY_IS_SHOWN = "privacyIsShown";
    public final static String TUTORIAL_IS_SHOWN = "tutorialIsShown";
    public static SharedPreferences preferences;

    public static Typeface custom_font = null;
    public static Typeface custom_bold_font = null;
    public static Typeface custom_medium_font = null;

    /**
     * A synchronized list because listeners can be added from any thread while updateLocation
     * drains it under the same lock.
     */
    public static List<OnLocationUpdateFromService> onLocationUpdateFromServiceList = Collections.synchronizedList(new ArrayList<OnLocationUpdateFromService>());

    public interface OnLocationUpdateFromService {
        public void onLocationUpdateFromService(Location location);
    }

    /**
     * Null entries may be added; updateLocation skips them when it delivers.
     */
    public static void addOnLocationUpdateFromService(OnLocationUpdateFromService onLocationUpdateFromService){
            if(onLocationUpdateFromServiceList==null) onLocationUpdateFromServiceList = new ArrayList<OnLocationUpdateFromService>();
            onLocationUpdateFromServiceList.add(onLocationUpdateFromService);
    }

    /**
     * Only starts RequestLocationService and returns at once; the location arrives later through
     * updateLocation, so a listener has to be registered before this call to receive it.
     */
    public static void requestNewLocation(){
        Log.v(TAG, "request new Location");
        Intent intent = new Intent(applicationContext, RequestLocationService.class);
        applicationContext.startService(intent);
    }

    public static void updateLocation(Location location){
        Log.v(TAG, "location received");
        // Listeners are one-shot: the registered ones are taken out of the list under its lock
        // before they are called, so each caller must register again before every
        // requestNewLocation, and one that registers meanwhile waits for the next location.
        List<OnLocationUpdateFromService> listeners;
        synchronized (onLocationUpdateFromServiceList) {
            listeners = new ArrayList<OnLocationUpdateFromService>(onLocationUpdateFromServiceList);
            onLocationUpdateFromServiceList.clear();
        }
        // Callbacks run on the caller's thread outside the lock, so a listener can register itself
        // again from inside its callback without deadlock; it then waits in the emptied list for
        // the next location.
        for(OnLocationUpdateFromService onLocationUpdateFromService : listeners){
            if(onLocationUpdateFromService!=null) onLocationUpdateFromService.onLocationUpdateFromService(location);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        // Set before setCustomFont and before any static helper runs, since all of them read
        // applicationContext or applicationHandler.
        applicationContext = getApplicationContext();
        applicationHandler=new Handler(getApplicationContext().getMainLooper());
        // Private preferences file named CrowdGuard that holds flags such as PRIVACY_IS_SHOWN.
        preferences = getApplicationContext().getSharedPreferences("CrowdGuard", Context.MODE_PRIVATE);
        setCustomFont(applicationContext);
    }

    /**
     * Typeface.createFromAsset throws if an asset cannot be loaded, so a missing font file makes
     * application start-up fail.
     */
    private static void setCustomFont(Context context) {
        custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu_regular.ttf");
        custom_bold_font = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu_bold.ttf");
        custom_medium_font = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu_regular.ttf");
    }

    /**
     * Accepts any object: one that is not a TextView or subclass is left untouched, and nothing
     * changes while custom_font is still null before onCreate.
     */
    public static void setFont(Object view) {
        if(custom_font!=null){
            if(view instanceof Button) ((Button)view).setTypeface(custom_font);
            if(view instanceof EditText) ((EditText)view).setTypeface(custom_font);
            if(view instanceof TextView) ((TextView)view).setTypeface(custom_font);
            if(view instanceof CheckBox) ((CheckBox)view).setTypeface(custom_font);
        }
    }

    public static void setBoldFont(Object view) {
        if(custom_bold_font!=null){
            if(view instanceof Button) ((Button)view).setTypeface(custom_bold_font);
            if(view instanceof EditText) ((EditText)view).setTypeface(custom_bold_font);
            if(view instanceof TextView) ((TextView)view).setTypeface(custom_bold_font);
        }
    }

    public static void setMediumFont(Object view) {
        if(custom_medium_font!=null){
            if(view instanceof Button) ((Button)view).setTypeface(custom_medium_font);
            if(view instanceof EditText) ((EditText)view).setTypeface(custom_medium_font);
            if(view instanceof TextView) ((TextView)view).setTypeface(custom_medium_font);
        }
    }

    /**
     * Same as the three-argument form with Toast.LENGTH_SHORT as the duration.
     */
    public static void displayToast(final String message, final String log) {
        displayToast(message, log, Toast.LENGTH_SHORT);
    }

    /**
     * The work is posted to the main-looper Handler because a Toast must be built and shown on the
     * UI thread; this method itself returns immediately from any thread.
     */
    public static void displayToast(final String message, final String log, final int length) {
        applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.toast_normal, null);
                TextView toastMessage = (TextView) layout.findViewById(R.id.message);
                toastMessage.setText(message);
                MainApplication.setFont(toastMessage);
                Toast toast = new Toast(applicationContext);
                // Shown at the bottom of the screen, raised 100 pixels from the edge.
                toast.setGravity(Gravity.BOTTOM, 0, 100);
                toast.setDuration(length);
                toast.setView(layout);
                toast.show();
                // log is used as the Log tag; a null or empty tag means the message is shown but
                // not logged.
                if (log != null && log.length() > 0) {
                    Log.v(log, message);
                }
            }
        });
    }

    public static void displayErrorToast(final String message, final String log) {
        displayErrorToast(message, log, Toast.LENGTH_SHORT);
    }

    /**
     * Same flow as displayToast, but inflates the toast_error layout instead of toast_normal.
     */
    public static void displayErrorToast(final String message, final String log, final int length) {
        applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.toast_error, null);
                TextView toastMessage = (TextView) layout.findViewById(R.id.message);
                toastMessage.setText(message);
                MainApplication.setFont(toastMessage);
                Toast toast = new Toast(applicationContext);
                toast.setGravity(Gravity.BOTTOM, 0, 100);
                toast.setDuration(length);
                toast.setView(layout);
                toast.show();
                if (log !=null && log.length() > 0) {
                    Log.v(log, message);
                }
            }
        });
    }

    /**
     * delay is in milliseconds; the runnable runs on the main thread even when this is called from
     * a background thread.
     */
    public static void runOnUIThread(Runnable runnable, int delay) {
        applicationHandler.postDelayed(runnable, delay);
    }

    /**
     * refreshRegister is passed to TriggerService as the boolean extra "RefreshRegister".
     */
    public static void startService(boolean refreshRegister){
        Intent trigger = new Intent(applicationContext, TriggerService.class);
        trigger.putExtra("RefreshRegister", refreshRegister);
        applicationContext.startService(trigger);
    }

    /**
     * Restarts the timeout on every call: a lock still held with 10 seconds left, called with
     * 60000, is released and held again for 60 seconds from now.
     */
    public static void acquireWakeLock(String key, long timeout) {
        if(wakeLockMap.get(key)==null){
            PowerManager mPowerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, key);
            // Not reference counted, so one release frees the lock however many times acquire ran.
            wakeLock.setReferenceCounted(false);
            wakeLockMap.put(key, wakeLock);
        }
        if(wakeLockMap.get(key).isHeld())
            wakeLockMap.get(key).release();
        if (!wakeLockMap.get(key).isHeld()) {
            wakeLockMap.get(key).acquire(timeout);
            Log.v("Acquiring wakelock for " + timeout, key);
        }
    }

    /**
     * Without a timeout the lock stays held until releaseWakeLock; if it is already held, whether
     * timed or not, the call changes nothing.
     */
    public static void acquireWakeLock(String key) {
        if(wakeLockMap.get(key)==null){
            PowerManager mPowerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, key);
            wakeLock.setReferenceCounted(false);
            wakeLockMap.put(key, wakeLock);
        }
        if (!wakeLockMap.get(key).isHeld()) {
            wakeLockMap.get(key).acquire();
            Log.v("Acquiring wakelock", key);
        }
    }

    /**
     * Unknown keys and locks already released are ignored; the entry stays in the map so the lock
     * object is reused by the next acquire.
     */
    public static void releaseWakeLock(String key) {
        if(wakeLockMap.get(key)!=null && wakeLockMap.get(key).isHeld()) {
            wakeLockMap.get(key).release();
            Log.v("Releasing wakelock", key);
        }
    }

    @Override
    public void onTerminate() {
        // releaseWakeLock does not remove entries, so iterating the map while releasing does not
        // change it.
        for (Map.Entry<String, PowerManager.WakeLock> entry : wakeLockMap.entrySet()) {
            releaseWakeLock(entry.getKey());
        }
        super.onTerminate();
    }
}
