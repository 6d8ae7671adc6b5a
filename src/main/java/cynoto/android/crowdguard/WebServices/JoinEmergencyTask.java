/*
 * Joins an emergency with a POST and parses the reply body into an Emergency that is passed to the
 * caller's listener. This object acts as its own base-class listener, so the reply is parsed in
 * onTaskComplete before the caller is called back.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.Emergency;

public class JoinEmergencyTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Post;
    OnTaskCompleteListener onTaskCompleteListener;
    /**
     * Set to the join template, which ends with the emergency id placeholder as assigned.
     */
    String url;

    public interface OnTaskCompleteListener {
        void onJoinEmergency(WebServiceRespond respond, Emergency em);
    }

    public JoinEmergencyTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.JOIN_EMERGENCY_TASK_URL;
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
        // A server failure passes the original response through, with a null emergency.
        if (!respond.ok) {
            onTaskCompleteListener.onJoinEmergency(respond, null);
        } else {
            try {
               // The whole result string must be Emergency JSON.
               Emergency em = new Gson().fromJson(respond.result, Emergency.class);
                onTaskCompleteListener.onJoinEmergency(respond, em);
            } catch (Exception e) {
                e.printStackTrace();
                onTaskCompleteListener.onJoinEmergency(new WebServiceRespond(false, null, e.getLocalizedMessage()), null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
