/*
 * Fetches the GCM token for this app instance, broadcasts it locally, and subscribes it to a topic
 * chosen by the intent extras. REGISTRATION_ACTION picks an event topic named by EVENT_ID, a
 * numeric group topic from GROUP_ID, or, for any other value, the general topic. Without extras
 * only the token broadcast happens. An IOException from fetching or subscribing is logged and ends
 * the work for that intent.
 */
package com.drarania.drarania;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getName();

    public static final String GROUP_ID = "subscribe_group_id";
    public static final String EVENT_ID = "subscribe_event_id";

    /**
     * Extra key whose int value selects the subscription; SUBSCRIBE_EVENT and SUBSCRIBE_GROUP are
     * the two values handled explicitly.
     */
    public static final String REGISTRATION_ACTION = "registrationAction";
    public static final int SUBSCRIBE_EVENT     = 1;
    public static final int SUBSCRIBE_GROUP     = 2;

    public static final String TOKEN = "token";

    private SharedPreferences sharedPreferences;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "RegistrationIntentService, onHandleIntent");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {

            //Get token
            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocking network call, which is acceptable here because onHandleIntent runs on the
            // IntentService worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);


            System.out.println("RegistrationIntentService, found token " + token);

            //Sent token to broadcast recievers with registred service
            Intent tokenIntent = new Intent("com.drarania.drarania.new_token");
            tokenIntent.putExtra(TOKEN, token);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(tokenIntent);

            //Subscribe to topics
            //Read bundle
            Bundle bundle = intent.getExtras();
            // With no extras the token has already been broadcast, but no topic subscription
            // happens.
            if(bundle == null){
                return;
            }

            //Handle subscribe action
            switch (bundle.getInt(REGISTRATION_ACTION)) {

                case SUBSCRIBE_EVENT:
                    String eventId = bundle.getString(EVENT_ID);
                    Log.d(TAG,"Subscribe to event " + eventId);

                    // Null or empty event IDs are skipped, since they would subscribe to the bare
                    // "/topics/" name.
                    if(eventId != null && !eventId.isEmpty()){
                        subscribeToTopic(token,eventId);
                    }
                    break;

                case SUBSCRIBE_GROUP:
                    int groupID = bundle.getInt(GROUP_ID);
                    // getInt returns 0 when GROUP_ID is absent, so only positive IDs are
                    // subscribed; for example 12 becomes "/topics/12".
                    if(groupID > 0) {
                        subscribeToTopic(token, groupID);
                    }
                    break;
                // A bundle without REGISTRATION_ACTION reads 0 from getInt and lands here,
                // subscribing to the general topic.
                default:
                    //Subscribe to main topic
                    subscribeToTopic(token, "drarania");

            }


        } catch (IOException e) {
            Log.e(TAG, "Failed to complete token refresh", e);
        }
    }

    private void subscribeToTopic(String token, String topic) throws IOException {
        // GCM topics need the "/topics/" prefix, for example "drarania" becomes
        // "/topics/drarania".
        String defaultTopic = "/topics/"+topic;
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        pubSub.subscribe(token, defaultTopic, null);
    }

    private void subscribeToTopic(String token, int topic) throws IOException {
        // Same prefixing as the String overload, applied to the decimal form of the number.
        String defaultTopic = "/topics/" + Integer.toString(topic);
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        pubSub.subscribe(token, defaultTopic, null);
    }

    private void unSubscribeToTopic(String token, String topic) throws IOException {
        String defaultTopic = "/topics/"+topic;
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        pubSub.unsubscribe(token, defaultTopic);
    }
}
