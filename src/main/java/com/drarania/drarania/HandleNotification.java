/*
 * Receives intents as an IntentService, on its worker thread, and only logs a debug line for each
 * one.
 */
package com.drarania.drarania;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class HandleNotification extends IntentService {
    private static final String TAG = "HEJ";

    public HandleNotification() {
        super("HandleNotification");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "NEW NOTIFICATION");
    }
}
