/*
 * Checks location permission and, when it is missing, asks for it, either right away or after a
 * dialog explaining why. If fine or coarse location is already granted, isPermissionGranted
 * returns true. Otherwise it starts a request and returns false, and the caller learns the user's
 * answer in its permission result callback under PERMISSIONS_REQUEST_ACCESS_LOCATION. Every
 * request asks for fine location, coarse location and SEND_SMS together.
 */
package cynoto.android.crowdguard.Utilities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.R;

public class PermissionUtils {

    /**
     * The request code that the activity's result callback matches to recognise this request.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 111;

    public static boolean isPermissionGranted(final Activity activity) {
        // The request path runs only when both location permissions are denied. Coarse alone is
        // enough to return true. SEND_SMS is requested but not checked here.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // A rationale is due when the user has denied one of the permissions before without
            // blocking further prompts. In that case the explanation dialog appears instead of the
            // system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.SEND_SMS)) {
                makeExplanationForPermissionDialog(activity);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                        .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                        .permission.SEND_SMS}, PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }
            // Returns false even though a request or dialog is now pending, so the caller has to
            // wait for the result callback.
            return false;
        } else {
            return true;
        }

    }


    public static void makeExplanationForPermissionDialog(final Activity activity) {

        // The dialog cannot be cancelled, so it closes only through OK, and OK always starts the
        // permission request.
        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setGravity(Gravity.CENTER)
                .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHolder(new ViewHolder(R.layout.dialog_explanation_for_permission))
                .setCancelable(false)
                .create();

        TextView text = (TextView) dialog.getHolderView().findViewById(R.id.text);
        TextView ok = (TextView) dialog.getHolderView().findViewById(R.id.ok);
        MainApplication.setFont(text);
        MainApplication.setFont(ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                                .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.SEND_SMS}, PERMISSIONS_REQUEST_ACCESS_LOCATION);
                dialog.dismiss();
            }
        });
        dialog.show();

    }


}
