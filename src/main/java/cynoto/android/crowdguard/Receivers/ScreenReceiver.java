package cynoto.android.crowdguard.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cynoto.android.crowdguard.Services.TriggerService;

/**
 * This receiver passes each screen off and screen on to TriggerService, which counts them
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, TriggerService.class);
        serviceIntent.putExtra("screenIs", Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? TriggerService.SCREEN_OFF : TriggerService.SCREEN_ON);
        context.startService(serviceIntent);
    }
}
