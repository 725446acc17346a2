/*
 * Turns every broadcast it receives into an app-local broadcast with MainActivity's
 * CONNECTION_CHANGED action, ignoring the incoming intent's content.
 */
package com.drarania.drarania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Passes the system's connectivity changes on to MainActivity.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.CONNECTION_CHANGED));
    }
}
