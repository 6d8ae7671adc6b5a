/*
 * Creates an emergency with a POST and parses the reply body into an Emergency for the caller's
 * listener. This object is its own base-class listener, so parsing happens in onTaskComplete
 * before the caller is called back.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.Emergency;

public class StartEmergencyTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Post;
    OnTaskCompleteListener onTaskCompleteListener;
    String url;

    public interface OnTaskCompleteListener {
        void onStartEmergency(WebServiceRespond respond, Emergency em);
    }

    public StartEmergencyTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.START_EMERGENCY_TASK_URL;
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
            onTaskCompleteListener.onStartEmergency(respond, null);
        } else {
            try {
                // The whole result string must be Emergency JSON.
                Emergency em = new Gson().fromJson(respond.result, Emergency.class);
                onTaskCompleteListener.onStartEmergency(respond, em);
            } catch (Exception e) {
                e.printStackTrace();
                onTaskCompleteListener.onStartEmergency(new WebServiceRespond(false, null, e.getLocalizedMessage()), null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
