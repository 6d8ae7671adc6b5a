/*
 * Sends a relative deletion through BaseTask and hands back the relatives listed in the reply. Its
 * Delete method type makes BaseTask send a POST with "_method" set to DELETE. onTaskComplete then
 * turns the "relatives" array of the JSON body into User objects for the listener.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteRelativeTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    // region Attribute
    MethodType methodType = MethodType.Delete;
    String url = EWebServiceStrings.DELETE_RELATIVE_TASK_URL;

    OnTaskCompleteListener onTaskCompleteListener;

    // endregion


    // region Constructor
    public DeleteRelativeTask(OnTaskCompleteListener listener) {
        this.onTaskCompleteListener = listener;
    }
    // endregion


    // region DeleteRelativeTaskListener
    public interface OnTaskCompleteListener {
        void onDeleteRelatives(WebServiceRespond webServiceRespond, List<User> relatives);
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
        // Non-200 replies, timeouts and I/O errors pass the original respond on with a null list.
        if (!webServiceRespond.ok) {
            onTaskCompleteListener.onDeleteRelatives(webServiceRespond, null);
        } else {
            try {
                // An empty array gives an empty list, so a null list always means the request or
                // its parsing failed.
                List<User> relativeList = new ArrayList<>();
                JSONArray jsonArray = new JSONObject(webServiceRespond.result).getJSONArray("relatives");
                for(int i = 0 ; i < jsonArray.length(); i++){
                    User relative = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), User.class);
                    relativeList.add(relative);
                }

                onTaskCompleteListener.onDeleteRelatives(webServiceRespond, relativeList);
            } catch (Exception ex) {
                ex.printStackTrace();
                onTaskCompleteListener.onDeleteRelatives(new WebServiceRespond(false, null, ex.getLocalizedMessage()), null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
    // endregion
}
