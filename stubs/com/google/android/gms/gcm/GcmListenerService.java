/*
 * Stand-in for Google Play services' GcmListenerService (play-services-gcm is not served here):
 * each start intent, as GCM delivers a message, is handed to onMessageReceived(from, data) on a
 * worker thread.
 */
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public abstract class GcmListenerService extends IntentService {

    public GcmListenerService() {
        super("GcmListenerService");
    }

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every start intent reaches onMessageReceived here; Play services also dispatches
        // deleted-message events to onDeletedMessages.
        Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
    }
}
