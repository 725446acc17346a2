/*
 * Turns each incoming push message into a start request for NotificationService, passing its body
 * and title as extras. The fields are read from a nested "notification" bundle when the message
 * has one, or else from the top-level data.
 */
package com.drarania.drarania;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = MyGcmListenerService.class.getName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG,"onMessageReceived, reveived message from "+from);
        // Messages without a nested "notification" bundle carry body and title at the top level,
        // so the whole data bundle is used.
        Bundle bundle = data.getBundle("notification");
        if (bundle == null) {
            bundle = data;
        }
        String message = bundle.getString("body");
        String title = bundle.getString("title");
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra("notification_message", message);
        intent.putExtra("notification_title", title);
        startService(intent);
    }
}
