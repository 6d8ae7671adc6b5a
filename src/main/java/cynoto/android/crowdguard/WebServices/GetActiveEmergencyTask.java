/*
 * Asks the server whether an active emergency exists and turns the JSON reply into a callback with
 * three values: active, mine and the parsed Emergency. The task hands itself to the base class as
 * its completion listener, parses the raw result in onTaskComplete, and then calls the caller's
 * listener. A server failure and a parse failure both reach the caller as a response whose ok is
 * false, with a null emergency.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.Emergency;

import org.json.JSONObject;

public class GetActiveEmergencyTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Get;
    OnTaskCompleteListener onTaskCompleteListener;
    String url;

    /**
     * The caller's callback; mine and emergency carry data only when active is true.
     */
    public interface OnTaskCompleteListener {
        void onGetActiveEmergency(WebServiceRespond respond, boolean active, boolean mine, Emergency emergency);
    }

    public GetActiveEmergencyTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.GET_ACTIVE_EMERGENCY_TASK_URL;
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
        // A failed request passes the server's own response through, with active and mine false.
        if (!respond.ok) {
            onTaskCompleteListener.onGetActiveEmergency(respond,false,false, null);
        } else {
            try {
                JSONObject object = new JSONObject(respond.result);
                boolean active = object.getBoolean("active");

                // The "mine" and "emergency" keys are read only when "active" is true, so an
                // inactive reply need not contain them.
                if(active) {
                    boolean mine = new JSONObject(respond.result).getBoolean("mine");
                    Emergency em = new Gson().fromJson(new JSONObject(respond.result).getJSONObject("emergency").toString(), Emergency.class);
                    onTaskCompleteListener.onGetActiveEmergency(respond, active, mine, em);
                }
                else {
                    onTaskCompleteListener.onGetActiveEmergency(respond, false, false, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
                onTaskCompleteListener.onGetActiveEmergency(new WebServiceRespond(false, null, e.getLocalizedMessage()), false,false,null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
