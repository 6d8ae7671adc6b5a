/*
 * Runs in the background and watches for two trigger gestures. One is a run of screen changes,
 * which arrive as start commands; the other is an accelerometer shake. Each event fills a slot in
 * a boolean array sized from a resource, and that slot is scheduled to clear after a trigger
 * window. The array is therefore all true only when enough events fall within that window. A full
 * array is reset and starts the emergency flow: vibrate, request a fresh location, send
 * StartEmergencyTask with it, then open MapsActivity on success. Any failure vibrates again and
 * texts the first relative.
 */
package cynoto.android.crowdguard.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.MapsActivity;
import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.Receivers.ScreenReceiver;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.CountdownManager;
import cynoto.android.crowdguard.Utilities.Utils;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.StartEmergencyTask;

/**
 * This background service waits for phone to lock or user to shake it several times in order to start an emergency
 */
public class TriggerService extends Service implements StartEmergencyTask.OnTaskCompleteListener, MainApplication.OnLocationUpdateFromService, SensorEventListener {

    ScreenReceiver screenReceiver;
    public static final String TAG = TriggerService.class.getSimpleName();
    /**
     * One slot per required event; a true slot is an event still inside its trigger window.
     */
    public boolean[] screenChanges;
    public boolean[] shakes;
    public static final String SCREEN_OFF = "off";
    public static final String SCREEN_ON = "on";
    Sensor accelerometerSensor;
    SensorManager sensorManager;
    /**
     * Time of the last counted shake, used to drop readings closer than SHAKE_SLOP_TIME_MS to it.
     */
    public long mShakeTimestamp;
    /**
     * Threshold on acceleration magnitude, in multiples of gravity.
     */
    public static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    public static final int SHAKE_SLOP_TIME_MS = 500;
    /**
     * The last fix used to start an emergency. It supplies the location for the failure SMS and
     * stays null until a fix arrives.
     */
    Location myLastLocation;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        // The extra's value is never checked, so "on" and "off" both count as one change. With a
        // null intent, as on a sticky restart, screenIs stays empty rather than null and still
        // counts. Only an intent without the extra counts nothing.
        String screenIs = "";
        if (intent != null)
            screenIs = intent.getStringExtra("screenIs");
        if (screenIs != null) {
            newLockScreenDetected();
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        // Each array's length is the number of events required; for example, a value of 3 needs
        // three events inside the window.
        screenChanges = new boolean[getResources().getInteger(R.integer.how_many_lock_screens_to_trigger)];
        shakes = new boolean[getResources().getInteger(R.integer.how_many_shakes_to_trigger)];
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void newLockScreenDetected() {
        Log.v(TAG, "New lock screen detected");
        //If the number of screen changes is equal to how_many_lock_screens_to_trigger then start an emergency if its possible
        //All the events must happen in lock_screen_trigger_time period of time

        int index = findFirstScreenChangesEmptyPosition();
        if (index != -1) {
            screenChanges[index] = true;
            // Each filled slot clears itself on the UI thread once the trigger window has passed.
            MainApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    screenChanges[index] = false;
                }
            }, getResources().getInteger(R.integer.lock_screen_trigger_time));
        }
        if (allOfScreenChangesAreTrue()) {
            // The array is reset before the emergency starts, so the next trigger needs a complete
            // new set of events.
            screenChanges = new boolean[getResources().getInteger(R.integer.how_many_lock_screens_to_trigger)];
            startEmergencyIfItsPossible();
        }
    }

    public void newShakeDetected() {
        Log.v(TAG, "New shake detected");
        //If the number of shakes is equal to how_many_shakes_to_trigger then start an emergency if its possible
        //All the events must happen in shake_trigger_time period of time

        int index = findFirstShakesEmptyPosition();
        if (index != -1) {
            shakes[index] = true;
            MainApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    shakes[index] = false;
                }
            }, getResources().getInteger(R.integer.shake_trigger_time));
        }
        if (allOfShakesAreTrue()) {
            shakes = new boolean[getResources().getInteger(R.integer.how_many_shakes_to_trigger)];
            startEmergencyIfItsPossible();
        }
    }

    public boolean allOfScreenChangesAreTrue() {
        // A null or wrongly sized array, for example after the resource value changes, is rebuilt
        // empty and reports false.
        if (screenChanges == null || screenChanges.length != getResources().getInteger(R.integer.how_many_lock_screens_to_trigger)) {
            screenChanges = new boolean[getResources().getInteger(R.integer.how_many_lock_screens_to_trigger)];
            return false;
        }
        for (int i = 0; i < screenChanges.length; i++) {
            if (!screenChanges[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean allOfShakesAreTrue() {
        if (shakes == null || shakes.length != getResources().getInteger(R.integer.how_many_shakes_to_trigger)) {
            shakes = new boolean[getResources().getInteger(R.integer.how_many_shakes_to_trigger)];
            return false;
        }
        for (int i = 0; i < shakes.length; i++) {
            if (!shakes[i]) {
                return false;
            }
        }
        return true;
    }

    public int findFirstScreenChangesEmptyPosition() {
        // After a rebuild this returns -1, so the event that found the mismatch is not counted.
        if (screenChanges == null || screenChanges.length != getResources().getInteger(R.integer.how_many_lock_screens_to_trigger)) {
            screenChanges = new boolean[getResources().getInteger(R.integer.how_many_lock_screens_to_trigger)];
            return -1;
        }
        for (int i = 0; i < screenChanges.length; i++) {
            if (!screenChanges[i]) {
                return i;
            }
        }
        return -1;
    }

    public int findFirstShakesEmptyPosition() {
        if (shakes == null || shakes.length != getResources().getInteger(R.integer.how_many_shakes_to_trigger)) {
            shakes = new boolean[getResources().getInteger(R.integer.how_many_shakes_to_trigger)];
            return -1;
        }
        for (int i = 0; i < shakes.length; i++) {
            if (!shakes[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Each axis is converted to multiples of gravity. For example, a reading of (0, 9.81,
        // 26.5) m/s² gives about (0, 1, 2.7) g and a magnitude of about 2.88, which is above the
        // threshold.
        float gX = x / SensorManager.GRAVITY_EARTH;
        float gY = y / SensorManager.GRAVITY_EARTH;
        float gZ = z / SensorManager.GRAVITY_EARTH;

        // gForce will be close to 1 when there is no movement.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            final long now = System.currentTimeMillis();
            // ignore shake events too close to each other (500ms)
            if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return;
            }
            mShakeTimestamp = now;
            newShakeDetected();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public void startEmergencyIfItsPossible() {
        Log.v(TAG, "Starting emergency if its possible");
        // The first vibration confirms the gesture before any checks run.
        MainApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(getResources().getInteger(R.integer.trigger_first_vibration_time));
            }
        }, 0);
        // An emergency is attempted only when location services are on and no emergency is already
        // stored; otherwise the flow goes straight to the failure path.
        if (Utils.isLocationServiceEnable(this) && AccountManager.getEmergency() == null) {
            //If location service is enable ask the MainApplication to return a new location
            MainApplication.requestNewLocation();
            MainApplication.addOnLocationUpdateFromService(this);
        } else {
            failedToStartEmergency();
        }
    }

    /**
     * The countdown, timeout and demo flag are sent as strings. The wake lock is given the request
     * timeout plus 2000 ms, and onStartEmergency releases it.
     */
    public void startEmergencyTask(Location location, String state) {
        StartEmergencyTask startEmergencyTask = new StartEmergencyTask(this);
        startEmergencyTask.addPostParam("location", Utils.parseLatLngToString(Utils.getLatLng(location)));
        startEmergencyTask.addPostParam("state", state);
        startEmergencyTask.addPostParam("countdown", String.valueOf(getResources().getInteger(R.integer.emergency_countdown)));
        startEmergencyTask.addPostParam("timeout", String.valueOf(getResources().getInteger(R.integer.emergency_time_out)));
        startEmergencyTask.addPostParam("demo", String.valueOf(AccountManager.getDemoMode()));
        startEmergencyTask.setBearerAuthentication(AccountManager.getInstance().getToken());
        startEmergencyTask.setRequestTimeOut(getResources().getInteger(R.integer.start_emergency_from_trigger_timeout));
        startEmergencyTask.execute();
        MainApplication.acquireWakeLock(TAG, getResources().getInteger(R.integer.start_emergency_from_trigger_timeout) + 2000);
    }

    @Override
    public void onLocationUpdateFromService(Location location) {
        Log.v(TAG, "Location received");
        if (location != null) {
            //If a valid location received then start an emergency
            startEmergencyTask(location, "strong");
            // Kept for the failure SMS in case the start request fails.
            myLastLocation = location;
        } else {
            failedToStartEmergency();
        }
    }

    @Override
    public void onStartEmergency(BaseTask.WebServiceRespond webServiceRespond, Emergency emergency) {
        if (webServiceRespond.ok) {
            Log.v(TAG, "Emergency started successfully");
            AccountManager.setEmergency(emergency);
            // The countdown arrives as a string on the returned emergency and is parsed as an int;
            // a non-numeric value throws NumberFormatException.
            CountdownManager.getInstance().start(Integer.parseInt(emergency.countdown));
            Intent intent = new Intent(this, MapsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromTriggerService", true);
            startActivity(intent);
        } else {
            failedToStartEmergency();
        }
        MainApplication.releaseWakeLock(TAG);
    }

    /**
     * Reached when location services are off, an emergency already exists, the fix is null, or the
     * start request fails.
     */
    public void failedToStartEmergency() {
        MainApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(getResources().getInteger(R.integer.trigger_fail_vibration_time));
            }
        }, 0);
        Log.v(TAG, "Could not start an emergency. Sending sms to relatives and calling police");
        //If starting a new emergency was not possible then notify the first relative through sms (police is called if that fails).
        User user = AccountManager.getInstance().getUser();
        // The SMS carries the last fix stored by onLocationUpdateFromService, not a new one. Demo
        // mode or an empty relatives list sends nothing, and the police are called only if sending
        // throws.
        user.sendSMSToFirstContact(getApplicationContext(), Utils.parseLatLngToString(Utils.getLatLng(myLastLocation)));
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        MainApplication.releaseWakeLock(TAG);
        // These calls undo the receiver and sensor registrations made in onCreate.
        unregisterReceiver(screenReceiver);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // The org.crowdguard.start action is broadcast as the service is destroyed, so any
        // receiver registered for it can react.
        Intent broadcastIntent = new Intent("org.crowdguard.start");
        sendBroadcast(broadcastIntent);
    }
}
