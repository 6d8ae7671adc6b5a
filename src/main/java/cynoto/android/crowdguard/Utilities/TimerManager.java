/*
 * A single instance runs a java.util.Timer that calls every registered listener at a fixed rate on
 * the timer's background thread. start is ignored while timeIsTicking is set. finish cancels the
 * timer, clears the flag and drops all listeners, so listeners have to register again before the
 * next start.
 */
package cynoto.android.crowdguard.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {

    List<OnTimerTickListener> onTimerTickListenerList = Collections.synchronizedList(new ArrayList<OnTimerTickListener>());
    TimerTask timerTask;
    Timer timer;

    public Boolean timeIsTicking = false;

    private static TimerManager ourInstance = new TimerManager();

    public static TimerManager getInstance() {
        return ourInstance;
    }

    private TimerManager() {
    }

    public void addOnTimerTickListener(OnTimerTickListener onTimerTickListener) {
        onTimerTickListenerList.add(onTimerTickListener);
    }

    public void start(int intervalsMillis) {

        if (!timeIsTicking) {

            timeIsTicking = true;
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Iterates over a copy, so listeners can be added during a tick without
                    // upsetting the loop.
                    for (OnTimerTickListener onTimerTickListener : new ArrayList<OnTimerTickListener>(onTimerTickListenerList)) {
                        if (onTimerTickListener != null) {
                            onTimerTickListener.onTick();
                        }
                    }
                }
            };
            timer = new Timer();
            // The first tick runs immediately. intervalsMillis must be positive, or Timer throws
            // IllegalArgumentException. At a fixed rate, ticks that were delayed run in quick
            // succession to catch up.
            timer.scheduleAtFixedRate(timerTask, 0, intervalsMillis);

        }
    }

    public void finish() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask = null;
        }
        timeIsTicking = false;
        // The listeners are cleared even when no timer was running.
        onTimerTickListenerList.clear();
    }

    public interface OnTimerTickListener {

        void onTick();

    }
}
