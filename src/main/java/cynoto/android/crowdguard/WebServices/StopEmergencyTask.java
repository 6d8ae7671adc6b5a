/*
 * Cancels an emergency with a POST and parses the reply body into an Emergency for the caller's
 * listener. This object is its own base-class listener, so the reply is parsed in onTaskComplete
 * before the caller is called back.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.Emergency;

public class StopEmergencyTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Post;
    OnTaskCompleteListener onTaskCompleteListener;
    /**
     * Set to the cancel template, which ends with the emergency id placeholder as assigned.
     */
    String url;

    public interface OnTaskCompleteListener {
        void onStopEmergency(WebServiceRespond respond, Emergency em);
    }

    public StopEmergencyTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.STOP_EMERGENCY_TASK_URL;
    }

    @Override
    MethodType getMethodType() {
        return methodType;
    }

    @Override
    String getURL() {
        return url;
    }

    @Override
    BaseTask.OnTaskCompleteListener getOnTaskCompleteListener() {
        return this;
    }

    @Override
    public void onTaskComplete(WebServiceRespond respond) {
        if (!respond.ok) {
            // A server failure passes the original response through, with a null emergency.
            onTaskCompleteListener.onStopEmergency(respond, null);
        } else {
            try {
                Emergency em = new Gson().fromJson(respond.result, Emergency.class);
                onTaskCompleteListener.onStopEmergency(respond, em);
            } catch (Exception e) {
                // Malformed JSON becomes a failed response carrying the exception message, with a
                // null emergency.
                e.printStackTrace();
                onTaskCompleteListener.onStopEmergency(new WebServiceRespond(false, null, e.getLocalizedMessage()), null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
