/*
 * Stand-in for Google Play services' GcmPubSub (play-services-gcm is not served here): it checks
 * the token and topic, then records each subscription in its own storage and logs it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class GcmPubSub {
    private static final String TAG = "GcmPubSub";
    private static final String STORE = "com.google.android.gms.gcm.stand_in";
    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]+");

    private final SharedPreferences store;

    private GcmPubSub(Context context) {
        store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /**
     * Ignores extras and contacts no server, only recording the topic in local preferences; Play
     * services subscribes through the GCM server and can throw IOException.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) {
        change(registrationToken, topic, true);
    }

    public void unsubscribe(String registrationToken, String topic) {
        change(registrationToken, topic, false);
    }

    private synchronized void change(String token, String topic, boolean subscribe) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token: " + token);
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Set<String> topics = new HashSet<>(store.getStringSet(token, new HashSet<String>()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        store.edit().putStringSet(token, topics).commit();
        Log.i(TAG, (subscribe ? "Subscribed " : "Unsubscribed ") + token + " to " + topic);
    }
}
