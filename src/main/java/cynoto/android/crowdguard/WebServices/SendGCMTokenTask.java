/*
 * Sends the device's messaging token to the server with a PUT and relays the response to the
 * caller without parsing it. Like the other tasks, it is its own base-class listener and forwards
 * each completion to the caller's single-method interface.
 */
package cynoto.android.crowdguard.WebServices;

public class SendGCMTokenTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Put;
    OnTaskCompleteListener onTaskCompleteListener;
    String url;

    public interface OnTaskCompleteListener {
        void onSendToken(WebServiceRespond respond);
    }

    public SendGCMTokenTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.SEND_GCM_TOKEN_TASK_URL;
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
        // Both branches make the same call, so the caller receives success and failure alike and
        // must inspect respond.ok itself.
        if (!respond.ok) {
            onTaskCompleteListener.onSendToken(respond);
        } else {
                onTaskCompleteListener.onSendToken(respond);

        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
