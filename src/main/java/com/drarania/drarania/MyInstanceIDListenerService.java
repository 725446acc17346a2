/*
 * Reacts to instance ID token refreshes by starting RegistrationIntentService, which fetches the
 * new token, broadcasts it and subscribes to topics.
 */
package com.drarania.drarania;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = MyInstanceIDListenerService.class.getName();

    public MyInstanceIDListenerService() {
        super();
    }

    //Called if token changes
    @Override
    public void onTokenRefresh() {
        System.out.println("New token");

        //Start service to get new token
         Intent intent = new Intent(this, RegistrationIntentService.class);
         // Runs without extras, so the service only fetches, broadcasts and subscribes the token
         // to the general topic.
         startService(intent);
    }
}
