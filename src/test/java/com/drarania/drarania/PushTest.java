/*
 * Tests push messaging against MainActivity. Login through the JavaScript bridge subscribes GCM
 * topics and sends the token to the page, and a token refresh also reaches the page. Incoming GCM
 * messages become dialogs while the app is in front, or a counted notification while it is away.
 * Robolectric only queues the services the code starts, so each test runs them through
 * runStartedServices, which then idles the main looper so their posted work shows in the activity.
 */
package com.drarania.drarania;

import static com.drarania.drarania.MainActivityTest.app;
import static com.drarania.drarania.MainActivityTest.bridge;
import static com.drarania.drarania.MainActivityTest.idle;
import static com.drarania.drarania.MainActivityTest.lastScript;
import static com.drarania.drarania.MainActivityTest.launchIntent;
import static com.drarania.drarania.MainActivityTest.prefs;
import static com.drarania.drarania.MainActivityTest.start;
import static com.drarania.drarania.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Runs the services that the app started, as Android would, until none is left. */
    private static void runStartedServices() {
        Intent intent;
        // Running a service can start further services, so the loop pulls from the queue until it
        // is empty; services of other classes are taken off and not run.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(RegistrationIntentService.class.getName())) {
                Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
            } else if (name.equals(NotificationService.class.getName())) {
                Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent();
            }
        }
        // Runs what the services posted to the main thread, so their effects on the activity are
        // visible.
        idle(Duration.ZERO);
    }

    /** A GCM message with title and body in a notification bundle, or as data alone. */
    private static void gcmMessage(String title, String body, boolean inNotification) {
        Bundle notification = new Bundle();
        notification.putString("title", title);
        notification.putString("body", body);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", "/topics/42");
        // The title and body are either nested under notification or placed flat among the extras,
        // covering both payload shapes.
        if (inNotification) {
            message.putExtra("notification", notification);
        } else {
            message.putExtras(notification);
        }
        // The listener handles the message synchronously, and then the services it started run.
        Robolectric.buildIntentService(MyGcmListenerService.class, message).create().handleIntent();
        runStartedServices();
    }

    private static ShadowLog.LogItem lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Throws if nothing was logged under the tag.
        return logs.get(logs.size() - 1);
    }

    private static Set<String> subscriptions(String token) {
        // Reads the topics recorded for the token from this private preferences file, or an empty
        // set when none are recorded.
        return app().getSharedPreferences("com.google.android.gms.gcm.stand_in", Context.MODE_PRIVATE)
                .getStringSet(token, new HashSet<String>());
    }

    @Test
    public void loginSubscribesTopicsAndSendsToken() {
        MainActivity activity = start(launchIntent());
        // A token already stored is sent to the page as soon as the login succeeds, before any
        // service runs.
        prefs().edit().putString(MainActivity.GCM_TOKEN, "stored-token").apply();

        bridge(activity).loginOk("{\"event_id\":\"e1\",\"group_id\":42}");
        assertEquals("e1", prefs().getString("login_event", null));
        assertEquals("setGCMToken('stored-token')", lastScript(activity));

        runStartedServices();
        // Registration may store a new token, so it is read back rather than assumed to still be
        // stored-token.
        String token = prefs().getString(MainActivity.GCM_TOKEN, null);
        // The event id and the group id each become a topic: e1 gives /topics/e1 and 42 gives
        // /topics/42.
        assertEquals(new HashSet<>(Arrays.asList("/topics/e1", "/topics/42")), subscriptions(token));
        assertEquals("setGCMToken('" + token + "')", lastScript(activity));

        // A later login message holding only show_back stores the flag and logs it.
        bridge(activity).loginOk("{\"show_back\":true}");
        idle(Duration.ZERO);
        assertTrue(prefs().getBoolean("show_back_button", false));
        assertEquals("Show back button", lastLog(MainActivity.class.getName()).msg);
    }

    @Test
    public void loginWithBadJsonIsLoggedAndChangesNothing() {
        MainActivity activity = start(launchIntent());
        // With truncated JSON the parse error is logged at ERROR level under JSInterface, and no
        // preference or service is touched.
        bridge(activity).loginOk("{\"event_id\":");
        assertNull(prefs().getString("login_event", null));
        assertFalse(prefs().getBoolean(MainActivity.LOGIN_OK, false));
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(Log.ERROR, lastLog(JSInterface.class.getName()).type);
    }

    @Test
    public void tokenRefreshReachesPageWhenLoggedIn() throws Exception {
        MainActivity activity = start(launchIntent());
        // The user counts as logged in, so the refreshed token is expected to reach the page.
        prefs().edit().putBoolean(MainActivity.LOGIN_OK, true).apply();

        // startCommand with flags 0 and start id 1 acts as the system starting the listener
        // service.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        runStartedServices();
        String token = prefs().getString(MainActivity.GCM_TOKEN, null);
        // The stored token must be the one InstanceID gives for the app's sender id.
        assertEquals(com.google.android.gms.iid.InstanceID.getInstance(app())
                .getToken(app().getString(R.string.gcm_defaultSenderId), "GCM", null), token);
        assertEquals("setGCMToken('" + token + "')", lastScript(activity));
    }

    @Test
    public void messagesInFrontQueueAsDialogs() {
        start(launchIntent());
        // Both payload shapes must give the same dialog title and body.
        gcmMessage("First", "Hello", true);
        gcmMessage("Second", "World", false);

        // The first message's dialog is the latest one shown; the second waits until OK dismisses
        // it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("First", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);

        AlertDialog next = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Second", shadowOf(next).getTitle().toString());
        assertEquals("World", shadowOf(next).getMessage().toString());
        assertTrue(next.isShowing());
    }

    @Test
    public void messagesAwayPostCountedNotificationThatReopensApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        // Pausing and stopping puts the app in the background, where messages post a notification
        // instead of a dialog.
        controller.pause().stop();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        gcmMessage("First", "Hello", true);
        assertEquals(1, shadowOf(manager).getAllNotifications().get(0).number);
        gcmMessage("Second", "World", true);

        // The second message updates the same notification: there is still one, showing the newest
        // body and a count of 2.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Drarania", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(2, notification.number);

        // The content intent's saved intent is what a tap would start.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // Opening the app from the notification reloads the page once and resets the stored count
        // to 0.
        assertEquals(1, shadowOf(webView(reopened)).getReloadInvocations());
        assertEquals(0, prefs().getInt(Preferences.NOTIFICATION_COUNT, -1));
    }

    @Test
    public void handleNotificationLogsIntent() {
        Robolectric.buildIntentService(HandleNotification.class, new Intent()).create().handleIntent();
        // HandleNotification logs a fixed message under the tag HEJ.
        assertEquals("NEW NOTIFICATION", ShadowLog.getLogsForTag("HEJ").get(0).msg);
    }
}
