/*
 * Fetches one emergency's map data and maps the whole response body onto an Emergency with Gson,
 * then passes it to the caller's listener. As in the sibling tasks, this object is its own
 * base-class listener, so parsing happens in onTaskComplete before the caller is called back.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.Emergency;

public class GetEmergencyMapTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Put;
    OnTaskCompleteListener onTaskCompleteListener;
    String url;

    public interface OnTaskCompleteListener {
        void onGetEmergencyMap(WebServiceRespond respond, Emergency emergency);
    }

    public GetEmergencyMapTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.GET_EMERGENCY_MAP_TASK_URL;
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
        // On failure the server's response goes through unchanged, with a null emergency.
        if (!respond.ok) {
            onTaskCompleteListener.onGetEmergencyMap(respond, null);
        } else {
            try {
                // The entire result string is treated as the Emergency JSON, with no wrapper
                // object, unlike the active-emergency reply.
                Emergency em = new Gson().fromJson(respond.result,Emergency.class);
                onTaskCompleteListener.onGetEmergencyMap(respond, em);
            } catch (Exception e) {
                e.printStackTrace();
                onTaskCompleteListener.onGetEmergencyMap(new WebServiceRespond(false, null, e.getLocalizedMessage()), null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
