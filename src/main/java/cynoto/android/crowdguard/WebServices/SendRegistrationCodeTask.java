/*
 * Asks the server, with a POST, to send a registration code and relays the response to the caller
 * unparsed. The task registers itself as the base class's listener and forwards each completion
 * through the caller's single callback.
 */
package cynoto.android.crowdguard.WebServices;

public class SendRegistrationCodeTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Post;
    OnTaskCompleteListener onTaskCompleteListener;
    String url;

    public interface OnTaskCompleteListener {
        void onSendCode(WebServiceRespond respond);
    }

    public SendRegistrationCodeTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.SEND_REGISTRATION_CODE_TASK_URL;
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
        // Both branches make the same call, so callers tell success from failure only by
        // respond.ok.
        if (!respond.ok) {
            onTaskCompleteListener.onSendCode(respond);
        } else {
                onTaskCompleteListener.onSendCode(respond);

        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
