/*
 * Requests the user's relatives and converts the "relatives" array in the JSON reply into a list
 * of User objects. The task is its own base-class listener. Its onTaskComplete parses the body and
 * then calls the caller's listener with either the list or null.
 */
package cynoto.android.crowdguard.WebServices;

import com.google.gson.Gson;

import cynoto.android.crowdguard.Modules.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRelativesTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Get;
    OnTaskCompleteListener onTaskCompleteListener;
    String url;

    public interface OnTaskCompleteListener {
        void onGetRelatives(WebServiceRespond respond, List<User> relatives);
    }

    public GetRelativesTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.GET_RELATIVES_TASK_URL;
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
        // A failed request yields a null list, not an empty one, so callers must check respond.ok
        // or null before iterating.
        if (!respond.ok) {
            onTaskCompleteListener.onGetRelatives(respond, null);
        } else {
            try {
                // An empty "relatives" array gives an empty list that is not null. Example: a
                // reply of {"relatives":[{...},{...}]} gives a list of two Users in array order.
                List<User> relativeList = new ArrayList<>();
                JSONArray relatives = new JSONObject(respond.result).getJSONArray("relatives");
                for(int i=0;i<relatives.length();i++)
                {
                    JSONObject relativeJSON = relatives.getJSONObject(i);
                    // Each element is turned back into a string and parsed by Gson on its own.
                    User relative = new Gson().fromJson(relativeJSON.toString(), User.class);
                    relativeList.add(relative);
                }
                onTaskCompleteListener.onGetRelatives(respond, relativeList);
            } catch (Exception e) {
                e.printStackTrace();
                onTaskCompleteListener.onGetRelatives(new WebServiceRespond(false, null, e.getLocalizedMessage()), null);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
