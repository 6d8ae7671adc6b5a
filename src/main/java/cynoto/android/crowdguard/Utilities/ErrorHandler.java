/*
 * Turns error strings from web calls into localized messages for the user. getErrorMessage first
 * checks for missing input, then for a lost connection, then for a timeout. After that it parses
 * the string as JSON holding a code and a message. Known codes map to string resources, and any
 * other code keeps the server's own message. handleError also shows the result as a toast, and
 * getCode pulls out only the numeric code.
 */
package cynoto.android.crowdguard.Utilities;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.WebServices.BaseTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorHandler {

    public static final String TAG = ErrorHandler.class.getSimpleName();

    public static final int CODE404 = 404;
    public static final int CODE405 = 405;
    public static final int CODE1 = 1;
    public static final int CODE2 = 2;
    public static final int CODE3 = 3;

    public static String handleError(Context context, String error) {

        String message = getErrorMessage(context, error);
        MainApplication.displayErrorToast(message, TAG);
        return message;
    }

    public static String getErrorMessage(Context context, String error) {
        String message;
        if (context == null || error == null) {
            FlurryAgent.logEvent("Error is null");
            // A null context falls back to the application context, so a message is returned even
            // then.
            message = (context != null ? context : MainApplication.applicationContext).getString(R.string.internal_error);
        } else if (!BaseTask.isOnline()) {
            // A lost connection takes priority over whatever the error string says.
            message = context.getString(R.string.no_network_connection_error);
        } else {
            // Two forms count as a timeout: the literal "TIMEOUT", and a fixed prefix of a
            // connect-failure message.
            if (error.equals("TIMEOUT") || error.startsWith("Error : failed to connect to server.example/203.0.113.10 (port 80) after 15000ms")) {
                message = context.getString(R.string.time_out);
            } else {
                try {
                    // The raw error string is logged as the analytics event name.
                    FlurryAgent.logEvent(error);
                    // For example, {"code":2,"message":"x"} gives error_code_2, while
                    // {"code":7,"message":"x"} returns "x". If either key is missing, a
                    // JSONException is thrown and the result is server_error.
                    int code = new JSONObject(error).getInt("code");
                    message = new JSONObject(error).getString("message");
                    if (code == CODE1) {
                        message = context.getString(R.string.error_code_1);
                    } else if (code == CODE2) {
                        message = context.getString(R.string.error_code_2);
                    } else if (code == CODE3) {
                        message = context.getString(R.string.error_code_3);
                    } else if (code == CODE404) {
                        message = context.getString(R.string.error_code_404);
                    } else if (code == CODE405) {
                        message = context.getString(R.string.error_code_405);
                    }

                } catch (JSONException e) {
                    Log.v(TAG, error);
                    // Any error that is not JSON, such as plain text or HTML, ends up here.
                    message = context.getString(R.string.server_error);
                }
            }
        }

        return message;
    }

    public static int getCode(Context context, String error) {
        // Stays -1 when the context or error is null, when the device is offline, or when the
        // string has no integer "code".
        int code = -1;
        if (context != null && error != null && BaseTask.isOnline()) {
            try {
                code = new JSONObject(error).getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return code;
    }
}
