/*
 * Posts a registration code through BaseTask and reports the verdict to its own listener. BaseTask
 * calls onTaskComplete on the UI thread with the respond. It reads a "correct" flag and, when that
 * is true, a "token" string and a "user" value parsed into User by Gson.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.User;

import org.json.JSONObject;

public class CheckRegistrationCodeTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    // region Attribute
    MethodType methodType = MethodType.Post;
    String url = EWebServiceStrings.CHECK_REGISTRATION_CODE_TASK_URL;

    OnTaskCompleteListener onTaskCompleteListener;
    // endregion


    // region Constructor
    public CheckRegistrationCodeTask(OnTaskCompleteListener listener) {
        this.onTaskCompleteListener = listener;
    }

    // endregion


    // region CheckRegistrationCodeTaskListener
    public interface OnTaskCompleteListener {
        void onCheckRegistrationCode(WebServiceRespond webServiceRespond, boolean correct, String token, User user);
    }

    // endregion


    // region Override Functions
    @Override
    MethodType getMethodType() {
        return methodType;
    }

    @Override
    String getURL() {
        return url;
    }

    @Override
    BaseTask.OnTaskCompleteListener getOnTaskCompleteListener() { return this;}

    @Override
    public void onTaskComplete(WebServiceRespond webServiceRespond) {
        // Non-200 replies, timeouts and I/O errors pass the original respond on with correct false
        // and a null token and user.
        if (!webServiceRespond.ok) {
            onTaskCompleteListener.onCheckRegistrationCode(webServiceRespond, false, null, null);
        } else {
            try {
                boolean correct = new JSONObject(webServiceRespond.result).getBoolean("correct");

                // A wrong code on a 200 reply gives the same false and nulls, so only
                // webServiceRespond.ok separates it from a failed request.
                if(!correct){
                    onTaskCompleteListener.onCheckRegistrationCode(webServiceRespond, false, null, null);
                }else{
                    String token = new JSONObject(webServiceRespond.result).getString("token");
                    User user = new Gson().fromJson(new JSONObject(webServiceRespond.result).getString("user"), User.class);

                    onTaskCompleteListener.onCheckRegistrationCode(webServiceRespond, correct, token, user);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                onTaskCompleteListener.onCheckRegistrationCode(new WebServiceRespond(false, null, ex.getLocalizedMessage()), false, null, null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
    // endregion
}
