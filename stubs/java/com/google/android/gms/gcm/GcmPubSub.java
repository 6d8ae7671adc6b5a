// Stand-in for the GCM GcmPubSub: no server, it only keeps the topics subscribed to (in
// SharedPreferences).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class GcmPubSub {
    private static final String TOPICS = "topics";
    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("standin_gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        synchronized (GcmPubSub.class) {
            Set<String> topics = getTopics();
            topics.add(topic);
            preferences.edit().putStringSet(TOPICS, topics).commit();
        }
    }

    /** The topics subscribed to so far. */
    public Set<String> getTopics() {
        return new HashSet<>(preferences.getStringSet(TOPICS, new HashSet<String>()));
    }
}
