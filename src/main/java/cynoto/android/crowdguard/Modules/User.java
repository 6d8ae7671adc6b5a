/*
 * Holds a user's id, phone, location, police number and relatives, and sends alerts for them. Both
 * SMS methods return early in demo mode or when there are no relatives. Both build the same
 * message text and add the location only when it is non-null and non-empty. sendSMS texts every
 * relative, while sendSMSToFirstContact texts only the first one and falls back to callPolice if
 * sending throws.
 */
package cynoto.android.crowdguard.Modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.Utilities.AccountManager;

import java.io.Serializable;
import java.util.List;

/**
 * This class is used for storing crowd guard users
 */
public class User implements Serializable {
    public String id, phone, location, policeNumber;
    public List<User> relatives;

    /**
     * Each relative is sent to inside its own try block, so one failing number does not stop the
     * others; a failure is only logged.
     */
    public void sendSMS(Context context, String location) {
        if (AccountManager.getDemoMode()) {
            return;
        }
        if (relatives == null || relatives.size() == 0)
            return;
        for (User relative : relatives) {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                if (location != null && !location.equals("")) {
                    smsManager.sendTextMessage(relative.phone, null, context.getString(R.string.relative_in_danger_sms) + " " + context.getString(R.string.location) + " : " + location, null, null);
                } else {
                    smsManager.sendTextMessage(relative.phone, null, context.getString(R.string.relative_in_danger_sms), null, null);
                }
            } catch (Exception e) {
                Log.v("User class", "Cannot send message to " + relative.phone);
                e.printStackTrace();
            }
        }
    }

    public void sendSMSToFirstContact(Context context, String location) {
        if (AccountManager.getDemoMode()) {
            return;
        }
        if (relatives == null || relatives.size() == 0)
            return;
        try {
            SmsManager smsManager = SmsManager.getDefault();
            if (location != null && !location.equals("")) {
                smsManager.sendTextMessage(relatives.get(0).phone, null, context.getString(R.string.relative_in_danger_sms) + " " + context.getString(R.string.location) + " : " + location, null, null);
            } else {
                smsManager.sendTextMessage(relatives.get(0).phone, null, context.getString(R.string.relative_in_danger_sms), null, null);
            }
        } catch (Exception e) {
            Log.v("User class", "Cannot send message to " + relatives.get(0).phone);
            // The police are called only when sending throws; the early returns for demo mode or
            // no relatives place no call.
            callPolice(context);
            e.printStackTrace();
        }
    }

    public void callPolice(Context context) {
        // The number comes from the account's current user rather than from this object, and it
        // overwrites this object's policeNumber field. Demo mode swaps in a fixed number, and a
        // null number falls back to the string resource.
        policeNumber = AccountManager.getInstance().getUser().policeNumber;
        if (AccountManager.getDemoMode()) {
            policeNumber = "49000";
        }
        if (policeNumber == null) {
            policeNumber = context.getString(R.string.police_number);
        }
        // A "+" is put before the number, and ACTION_CALL dials directly. FLAG_ACTIVITY_NEW_TASK
        // lets a non-activity context, such as a service, start the call.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + policeNumber)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }
}
