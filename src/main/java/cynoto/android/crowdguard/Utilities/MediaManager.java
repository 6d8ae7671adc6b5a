/*
 * Plays a preloaded alarm sound through a SoundPool, raising the music stream to its maximum while
 * it plays. The first getInstance call creates the instance, gets the AudioManager and loads the
 * single sound. The context passed on later calls is ignored. playAlarm schedules playSound after
 * a delay. playSound counts pending volume restores, so overlapping alarms put the user's volume
 * back once, after the last alarm.
 */
package cynoto.android.crowdguard.Utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

import cynoto.android.crowdguard.R;

import java.util.HashMap;

public class MediaManager {

    /**
     * Key into soundPoolMap. This is the only sound id loaded.
     */
    public static final int ALARM1 = 1;
    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundPoolMap;
    private static AudioManager audioManager;
    public static MediaManager instance;
    /**
     * restoresPending counts plays whose 10000 ms restore has not run yet. originalVolume is saved
     * only when that count goes from 0 to 1.
     */
    private int originalVolume, restoresPending;

    private MediaManager() {
    }

    public static MediaManager getInstance(Context context) {
        if (instance == null) {
            instance = new MediaManager();
            audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            initMedia(context);
        }
        return instance;
    }

    public static void initMedia(Context context) {
        createSoundPool();
        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.put(ALARM1, soundPool.load(context, R.raw.warning_alarm, 100));
    }

    public void playSound(int songId) {

        // Raises the music stream, which the pool plays on, to its maximum for the alarm. The level
        // from before the first of overlapping calls is put back 10000 ms after the last one.
        if (restoresPending++ == 0) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        soundPool.setVolume(5, 1, 1);
        // Only ALARM1 is in the map. Any other id returns null from the map, which fails when it
        // is unboxed to an int.
        soundPool.play(soundPoolMap.get(songId), 1, 1, 1, 0, 1f);
        // Restore the original music volume after the last alarm has played
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: calls 3 s apart raise the count to 1 and then 2. The first restore
                // lowers it to 1 and leaves the volume alone. The second lowers it to 0 and
                // restores the level saved before the first call.
                if (--restoresPending == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                }
            }
        }, 10000);
    }

    public void playAlarm(int delay) {

        // new Handler() binds to the calling thread's Looper, so this method and playSound must be
        // called from a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playSound(ALARM1);
            }
        }, delay);
    }

    
    private static void createSoundPool() {
        // API 21 and later build the pool from AudioAttributes. Older versions use the deprecated
        // constructor on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void createNewSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }


    @SuppressWarnings("deprecation")
    private static void createOldSoundPool() {
        // Up to 5 sounds can play at once. The quality argument 0 is the usual value.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }
}
