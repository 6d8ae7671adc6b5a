/*
 * Posts to the add-relative URL through BaseTask and reports the JSON reply to its own listener.
 * getOnTaskCompleteListener returns this task, so BaseTask hands the finished respond to
 * onTaskComplete on the UI thread. That method reads an "exist" flag and, when it is true, a
 * "relatives" array of User objects.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRelativeTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    // region Attribute
    MethodType methodType = MethodType.Post;
    String url = EWebServiceStrings.ADD_RELATIVE_TASK_URL;

    /**
     * Typed by the nested interface below, which shadows BaseTask.OnTaskCompleteListener; that is
     * why getOnTaskCompleteListener names the base type in full.
     */
    OnTaskCompleteListener onTaskCompleteListener;

    // endregion


    // region Constructor
    public AddRelativeTask(OnTaskCompleteListener listener) {
        this.onTaskCompleteListener = listener;
    }
    // endregion


    // region AddRelativeTaskListener
    public interface OnTaskCompleteListener {
        void onAddRelatives(WebServiceRespond webServiceRespond, boolean exists, List<User> relatives);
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
        if (!webServiceRespond.ok) {
            onTaskCompleteListener.onAddRelatives(webServiceRespond, false, null);
        } else {
            try {
                boolean exists = new JSONObject(webServiceRespond.result).getBoolean("exist");

                // A 200 reply with "exist" false also gives false and a null list, so only
                // webServiceRespond.ok tells it apart from a failed request.
                if(!exists){
                    onTaskCompleteListener.onAddRelatives(webServiceRespond, false, null);
                }else{
                    // Each array element is turned back into JSON text and mapped to User by Gson;
                    // an empty array gives an empty list, not null.
                    List<User> relativeList = new ArrayList<>();
                    JSONArray jsonArray = new JSONObject(webServiceRespond.result).getJSONArray("relatives");
                    for(int i = 0 ; i < jsonArray.length(); i++){
                        User relative = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), User.class);
                        relativeList.add(relative);
                    }

                    onTaskCompleteListener.onAddRelatives(webServiceRespond, exists, relativeList);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                onTaskCompleteListener.onAddRelatives(new WebServiceRespond(false, null, ex.getLocalizedMessage()), false, null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
    // endregion
}
