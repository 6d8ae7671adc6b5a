// Stand-in for the GCM InstanceID: makes a random token for each sender and scope and keeps it
// (in SharedPreferences) until it or the whole instance ID is deleted. Like the real one, it can't
// get a token while the device is offline.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {
    private final SharedPreferences preferences;
    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
        preferences = context.getApplicationContext().getSharedPreferences("standin_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String senderId, String scope, Bundle extras) throws IOException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) throw new IOException("SERVICE_NOT_AVAILABLE");
        synchronized (InstanceID.class) {
            String key = senderId + "|" + scope;
            String token = preferences.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String senderId, String scope) throws IOException {
        synchronized (InstanceID.class) {
            preferences.edit().remove(senderId + "|" + scope).commit();
        }
    }

    public void deleteInstanceID() throws IOException {
        synchronized (InstanceID.class) {
            preferences.edit().clear().commit();
        }
    }
}
