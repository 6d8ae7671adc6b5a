/*
 * Leaves an emergency with a DELETE request and reports a boolean outcome without reading the
 * reply body. The task acts as its own base-class listener and forwards each completion to the
 * caller's listener.
 */
package cynoto.android.crowdguard.WebServices;

public class QuitEmergencyTask extends BaseTask implements BaseTask.OnTaskCompleteListener {

    MethodType methodType = MethodType.Delete;
    OnTaskCompleteListener onTaskCompleteListener;
    /**
     * Set to the quit template, which ends with the emergency id placeholder as assigned.
     */
    String url;

    public interface OnTaskCompleteListener {
        void onQuitEmergency(WebServiceRespond respond, boolean quit);
    }

    public QuitEmergencyTask(OnTaskCompleteListener onTaskCompleteListener) {
        this.onTaskCompleteListener = onTaskCompleteListener;
        url = EWebServiceStrings.QUIT_EMERGENCY_TASK_URL;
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
        // The quit flag follows respond.ok: false with the server's response on failure, true on
        // success.
        if (!respond.ok) {
            onTaskCompleteListener.onQuitEmergency(respond, false);
        } else {
            try {
                onTaskCompleteListener.onQuitEmergency(respond, true);
            } catch (Exception e) {
                e.printStackTrace();
                onTaskCompleteListener.onQuitEmergency(new WebServiceRespond(false, null, e.getLocalizedMessage()), false);
            }
        }
    }

    @Override
    public void onTaskProgress(int progress) {

    }
}
