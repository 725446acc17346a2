/*
 * Turns incoming notification intents into either an in-app dialog or a system notification.
 * onHandleIntent reads the title and message extras and checks the IS_ACTIVE preference. When it
 * is true, buildNotification sends a local broadcast carrying them under NotificationDialog's
 * keys. Otherwise buildPushNotification increments a counter in default shared preferences and
 * posts a status-bar notification that opens MainActivity, using the new counter value as the
 * notification number.
 */
package com.drarania.drarania;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

//The notification event handler

public class NotificationService extends IntentService {

    private final static String TAG = NotificationService.class.getName();

    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_MESSAGE = "notification_message";

    /**
     * Every post uses this ID with the same tag, so a new notification replaces the previous one
     * instead of stacking.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 425632;

    private NotificationManager notificationManager;

    public static final String NOTIFICATION_GROUP = "default";

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //Get data from bundle
        if(intent != null){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            String message = intent.getStringExtra(NOTIFICATION_MESSAGE);
            String title = intent.getStringExtra(NOTIFICATION_TITLE);
            System.out.println("Build notification");

            // IS_ACTIVE defaults to false, so with no stored value the status-bar notification
            // path is taken.
            if(sharedPreferences.getBoolean(Preferences.IS_ACTIVE, false)){
                buildNotification(this, message, title);
            }else{
                buildPushNotification(this, message, title);
            }


        }

    }

    //Adds counter for notifications
    private void increaseNotificationCount(){
        // Read-modify-write on the stored count: with no stored value it reads 0, so the first
        // notification stores 1.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int count = sharedPreferences.getInt(Preferences.NOTIFICATION_COUNT, 0);
        count++; //Add count
        sharedPreferences.edit().putInt(Preferences.NOTIFICATION_COUNT, count).apply();
    }

    //If active, show the notification as a dialog
    private void buildNotification(Context context, String message, String title){
        System.out.println("Create message " + message + " " + title);

        //Create intent
        Intent intent = new Intent("com.drarania.drarania.show_notification_dialog");
        // Extras use NotificationDialog's TITLE and MESSAGE keys, so a receiver can read them with
        // the same constants the dialog uses for its arguments.
        intent.putExtra(NotificationDialog.TITLE, title);
        intent.putExtra(NotificationDialog.MESSAGE, message);

        //Send intent
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //If active is false
    private void buildPushNotification(Context context, String message, String title){

        //Create new notification
        Log.d(TAG,"Buildning new notification with message: " + message);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Get notificationManager
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //What intent will be launched on notification click
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and removes activities above it; the
        // NEW_NOTIFICATION extra marks that the launch came from a notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Preferences.NEW_NOTIFICATION, true);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);


        // Incremented before the builder reads NOTIFICATION_COUNT, so setNumber shows a count that
        // includes this notification: after two unread posts it shows 2.
        increaseNotificationCount();
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        //Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.application_name))
                .setGroup(NOTIFICATION_GROUP)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setNumber(sharedPreferences.getInt(Preferences.NOTIFICATION_COUNT, 0));

        builder.setContentIntent(pendingIntent);


        // The tag is the applicationId string and the ID is fixed, so this pair is identical on
        // every call.
        notificationManager.notify(getString(R.string.applicationId), MESSAGE_NOTIFICATION_ID, builder.build());
    }


}
