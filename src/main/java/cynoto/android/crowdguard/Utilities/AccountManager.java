/*
 * Keeps the signed-in session in the shared preferences held by MainApplication: the auth token,
 * the user and emergency as Gson JSON, the push token, the password and the demo flag. The string
 * EXPIRED marks a value as absent. A key that was never written reads as EXPIRED, isRegistered
 * compares the token with it, and getUser and getEmergency return null when they find it. logout
 * sets every stored value back to its absent or default form. Every write calls commit, so the
 * value is on disk before the method returns.
 */
package cynoto.android.crowdguard.Utilities;

import com.google.gson.Gson;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.R;

public class AccountManager {

    /**
     * Created eagerly when the class loads, and the constructor is private, so all callers share
     * this one instance.
     */
    private static AccountManager instance = new AccountManager();

    public static AccountManager getInstance() {
        return instance;
    }

    public static final String EXPIRED = "expired";

    /**
     * ***** INIT AND RESET ******
     */

    private AccountManager() {

    }

    public boolean isRegistered() {
        // Returns false both when no token was ever stored and after resetToken, because each case
        // reads back as EXPIRED.
        return !getToken().equals(EXPIRED);
    }

    public void logout() {
        // Each reset writes its own key, so the order has no effect. Unlike the others,
        // resetGCMToken also raises the deleteToken flag.
        resetGCMToken();
        resetToken();
        resetUser();
        resetEmergency();
        resetDemoMode();
        resetPassword();
    }

    /*
    * TOKEN
	* */
    public void setToken(String token) {
        MainApplication.preferences.edit().putString("token", token).commit();
    }

    public String getToken() {
        return MainApplication.preferences.getString("token", EXPIRED);
    }

    public void resetToken() {
        MainApplication.preferences.edit().putString("token", EXPIRED).commit();
    }

    /*
     * USER
     */
    public void setUser(User user) {
        String json = new Gson().toJson(user);
        MainApplication.preferences.edit().putString("user", json).commit();
    }

    public User getUser() {
        String json = MainApplication.preferences.getString("user", EXPIRED);
        // A missing or reset key yields null, with no Gson call. Any other stored string is parsed
        // as a User.
        return json.equals(EXPIRED) ? null : new Gson().fromJson(json, User.class);
    }

    public void resetUser() {
        MainApplication.preferences.edit().putString("user", EXPIRED).commit();
    }

    /*
     * GCM Token
     */
    public void setGCMToken(String token) {
        MainApplication.preferences.edit().putString("gcm_token", token).commit();
        // The token and the deleteToken flag are kept in step: set clears the flag and reset
        // raises it. The two commits are separate writes.
        MainApplication.preferences.edit().putBoolean("deleteToken", false).commit();
    }

    public void resetGCMToken() {
        MainApplication.preferences.edit().putString("gcm_token", EXPIRED).commit();
        MainApplication.preferences.edit().putBoolean("deleteToken", true).commit();
    }

    /**
     * PASSWORD
     */
    public void setPassword(String password) {
        MainApplication.preferences.edit().putString("password", password).commit();
    }

    public String getPassword() {
        // The default here is the same value that resetPassword writes, so a password that was
        // never set and one that was reset read the same.
        return MainApplication.preferences.getString("password", "0000");
    }

    public void resetPassword() {
        setPassword("0000");
    }

    /**
     * DEMO MODE
     */
    public static void setDemoMode(boolean demoMode) {
        MainApplication.preferences.edit().putBoolean("demoMode", demoMode).commit();
    }

    public static boolean getDemoMode() {
        // With no stored value, the flag comes from a resource boolean, so before the first write
        // it follows the build's setting.
        return MainApplication.preferences.getBoolean("demoMode", MainApplication.applicationContext.getResources().getBoolean(R.bool.is_demo_mode_enabled_first_time));
    }

    public static void resetDemoMode() {
        // Resets by writing that resource value, which makes a reset flag read the same as one
        // that was never set.
        MainApplication.preferences.edit().putBoolean("demoMode", MainApplication.applicationContext.getResources().getBoolean(R.bool.is_demo_mode_enabled_first_time)).commit();
    }

    /**
     * Emergency
     */
    public static void setEmergency(Emergency emergency) {
        if (emergency == null) {
            // A null emergency is stored as the sentinel, so getEmergency then returns null rather
            // than parsing anything.
            MainApplication.preferences.edit().putString("emergency", EXPIRED).commit();
        } else {
            MainApplication.preferences.edit().putString("emergency", new Gson().toJson(emergency)).commit();
        }
    }

    public static Emergency getEmergency() {
        // The key is read twice: once to compare it with the sentinel and once to parse it.
        return MainApplication.preferences.getString("emergency", EXPIRED).equals(EXPIRED) ? null
                : new Gson().fromJson(MainApplication.preferences.getString("emergency", EXPIRED), Emergency.class);
    }

    public static void resetEmergency() {
        MainApplication.preferences.edit().putString("emergency", EXPIRED).commit();

    }

}
