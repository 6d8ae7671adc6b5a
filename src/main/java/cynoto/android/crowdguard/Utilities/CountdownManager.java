/*
 * A single instance wraps one android CountDownTimer. It passes each 100 ms tick, with the time
 * left, to the registered listeners, and tells each listener once when the countdown ends. start
 * is ignored while timeIsTicking is set. finish runs when the timer ends or when called directly,
 * and it clears the flag, cancels the timer and drops the listeners. Listeners sit in a
 * synchronized list, and each pass over them works on a copy, so a listener can register while a
 * callback is running.
 */
package cynoto.android.crowdguard.Utilities;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountdownManager {

    List<OnCountdownListener> onCountdownListenerList = Collections.synchronizedList(new ArrayList<OnCountdownListener>());
    CountDownTimer countDownTimer;
    /**
     * Set only by start and cleared only by finish. start checks it, so a second call during a
     * countdown does nothing.
     */
    public Boolean timeIsTicking = false;

    private static CountdownManager ourInstance = new CountdownManager();

    public static CountdownManager getInstance() {
        return ourInstance;
    }

    private CountdownManager() {
    }

    public void addOnCountdownListener(OnCountdownListener onCountdownListener) {
        onCountdownListenerList.add(onCountdownListener);
    }

    /**
     * countdown is the total length in milliseconds. If a countdown is already running, this
     * call's length is discarded.
     */
    public void start(int countdown) {

        if (!timeIsTicking) {

            timeIsTicking = true;

            // The tick interval is 100 ms, so for example countdown 3000 gives about 30 onTick
            // calls, each passing the milliseconds still left.
            countDownTimer = new CountDownTimer(countdown, 100) {
                public void onTick(long millisUntilFinished) {
                    for (OnCountdownListener onCountdownListener : new ArrayList<OnCountdownListener>(onCountdownListenerList)) {
                        if (onCountdownListener != null) {
                            onCountdownListener.onTick(millisUntilFinished);
                        }
                    }
                }

                public void onFinish() {
                    // The natural end goes through finish, so it clears the state and notifies
                    // listeners the same way a manual finish does.
                    finish();
                }
            };

            countDownTimer.start();
        }
    }

    /**
     * Safe to call repeatedly. Only the first call while ticking notifies listeners. The timer is
     * cancelled and the list is cleared before listeners are notified, so each listener must
     * register again for the next start, and may do so, or start it, from onFinishTimer.
     */
    public void finish() {
        synchronized (timeIsTicking) {
            if (timeIsTicking) {
                timeIsTicking = false;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                List<OnCountdownListener> finishedListeners = new ArrayList<OnCountdownListener>(onCountdownListenerList);
                onCountdownListenerList.clear();
                for (OnCountdownListener onCountdownListener : finishedListeners) {
                    if (onCountdownListener != null) {
                        onCountdownListener.onFinishTimer();
                    }
                }
            }
        }
    }

    public interface OnCountdownListener {

        void onTick(long millisUntilFinished);

        void onFinishTimer();

    }
}
