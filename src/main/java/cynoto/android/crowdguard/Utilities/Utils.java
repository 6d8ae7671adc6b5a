/*
 * Location helpers. They check which location providers are enabled, open the system location
 * settings, pick the best last-known fix, build two Play Services location requests, and convert
 * between Location, LatLng and a "lat,lng" string. In the string form, null is written as the
 * literal "location", which parseStringToLatLng turns back into null.
 */
package cynoto.android.crowdguard.Utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Utils {

    public static boolean isLocationServiceEnable(Context context) {
        // Counts GPS or network only. The passive provider is not counted.
        return isGPSProviderEnable(context) || isNetworkProviderEnable(context);
    }

    public static void openLocationSetting(Context context){
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets this start from a context that is not an activity, such as a service or
        // the application.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static boolean isGPSProviderEnable(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkProviderEnable(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isPassiveProviderEnable(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return service.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * Picks the most accurate last-known fix among enabled providers, where lower accuracy in
     * metres is better. Returns null if none is available. It checks the permission before each
     * provider and stops at the first refusal, so the permission request or dialog is raised once.
     */
    public static Location getBestLastKnownLocation(final Activity activity) {
        Location bestResult;
        LocationManager service = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // true limits the list to providers that are currently enabled.
        List<String> matchingProviders = service.getProviders(true);
        bestResult = null;
        for (String provider : matchingProviders) {
            Location location = null;
            if (PermissionUtils.isPermissionGranted(activity)) {
                location = service.getLastKnownLocation(provider);
            } else {
                break;
            }
            if (location != null) {
                // Example: fixes with accuracy 30 and 12 keep the 12 m one. On a tie, the fix
                // found first is kept.
                if (bestResult == null || location.getAccuracy() < bestResult.getAccuracy()) {
                    bestResult = location;
                }
            }
        }
        return bestResult;

    }

    /**
     * Unlike the Activity version, this never prompts. A provider that throws, for example because
     * permission is missing, is logged and skipped, and the loop moves on to the remaining
     * providers.
     */
    public static Location getBestLastKnownLocation(Context context) {
        Location bestResult;
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> matchingProviders = service.getProviders(true);
        bestResult = null;
        for (String provider : matchingProviders) {
            Location location = null;
            try {
                location = service.getLastKnownLocation(provider);
            } catch (Exception e) {
                Log.v("Permission not granted", e.getMessage());
            }
            if (location != null) {
                if (bestResult == null || location.getAccuracy() < bestResult.getAccuracy()) {
                    bestResult = location;
                }
            }
        }
        return bestResult;

    }


    public static LocationRequest getHighAccuracyLocationRequest() {

        LocationRequest mLocationRequest = new LocationRequest();
        // Asks for high-accuracy updates every 500 ms.
        mLocationRequest.setInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }


    public static LocationRequest getBalancedPowerAccuracyLocationRequest() {

        LocationRequest mLocationRequest = new LocationRequest();
        // Asks for updates about every 5 s, and accepts updates other apps trigger as often as
        // every 2 s.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return mLocationRequest;
    }

    public static LatLng getLatLng(Location location) {
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static LatLng parseStringToLatLng(String location) {
        // Needs exactly two comma-separated parts. For example, "1.5,2.5" gives LatLng(1.5, 2.5),
        // while "1,2,3" and "1," (its trailing empty part is dropped by split) give null. A part
        // that is not a number throws NumberFormatException.
        if (location != null && !location.equals("location") && !location.equals("") && location.split(",").length == 2) {
            return new LatLng(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
        } else {
            return null;
        }

    }

    public static String parseLatLngToString(LatLng location) {
        // For example, LatLng(1.5, 2.5) becomes "1.5,2.5", which parseStringToLatLng reads back to
        // the same point.
        return location == null ? "location" : String.valueOf(location.latitude) + "," + String.valueOf(location.longitude);
    }
}
