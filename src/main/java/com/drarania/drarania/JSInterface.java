/*
 * Bridges a WebView page and its hosting Android context in both directions. Page script calls the
 * @JavascriptInterface methods to show toasts, record login state in the default shared
 * preferences, start RegistrationIntentService subscriptions and forward QR and login events to
 * the host. The static methods go the other way, calling named page functions through
 * evaluateJavascript. The host context must implement JSListeners, because the constructor casts
 * it.
 */
package com.drarania.drarania;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.drarania.drarania.QRReader.QRResult;

import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface  {
    private static final String TAG = JSInterface.class.getName();

    Context context;
    JSListeners listeners;

    /** Instantiate the interface and set the context */
    JSInterface(Context c) {
        context = c;
        // Throws ClassCastException when the context does not implement JSListeners.
        listeners = (JSListeners) context;
    }

    public interface JSListeners {
        public void onLaunchQR();
        public void onLoginOk(int group_id);
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void loginOk(String json) {
        try {
            Log.d(TAG, "New data from webview " + json);
            JSONObject jObject  = new JSONObject(json);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Each key is checked on its own, so one payload can trigger any mix of blocks;
            // {"group_id":3,"show_back":true} skips the event block and runs the other two.
            if (jObject.has("event_id")) {
                String event_id = (String) jObject.get("event_id");

                Log.d(TAG, "Found event_id" + event_id);

                // These two keys are the same ones logOut resets.
                preferences.edit().putBoolean("com.drarania.drarania.login_ok", true).apply();
                preferences.edit().putString("login_event", event_id).apply();

                Intent intent = new Intent(context, RegistrationIntentService.class);
                // SUBSCRIBE_EVENT goes with subscribe_event_id, SUBSCRIBE_GROUP with subscribe_group_id.
                intent.putExtra("registrationAction", RegistrationIntentService.SUBSCRIBE_EVENT);
                intent.putExtra("subscribe_event_id", event_id);
                context.startService(intent);
            }
            if (jObject.has("group_id")) {
                // The cast expects org.json to have parsed the value as an Integer, as it does for
                // a small whole number such as 3.
                int group_id =  ((Integer) jObject.get("group_id")).intValue();
                Intent intent = new Intent(context, RegistrationIntentService.class);
                intent.putExtra("registrationAction", RegistrationIntentService.SUBSCRIBE_GROUP);
                intent.putExtra("subscribe_group_id", group_id);
                context.startService(intent);
                // The host is notified only after the group subscription service has been started.
                listeners.onLoginOk(group_id);

            }

            if (jObject.has("show_back")) {
                System.out.println("SHOW BACK");
                boolean show_back = jObject.getBoolean("show_back");
                 // The flag is stored before the broadcast because the intent carries no extras,
                 // so receivers must read the value from preferences.
                 preferences.edit().putBoolean("show_back_button", show_back).apply();
                 Intent intent = new Intent("com.drarania.drarania.show_back_button");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (JSONException  e) {
            Log.e(TAG, "JSONException ", e);
        }
    }


    @JavascriptInterface
    public void setGCMToken(String id) {

    }

    @JavascriptInterface
    public void launchQR() {
        Log.d(TAG, "Launge QR reader");
        listeners.onLaunchQR();
    }

    public static void onQRDecoded(WebView wv, QRResult result) {
        if (result.getError() != null) {
            // On a decode error the page receives a string made of two double-quote characters.
            runCmd(wv, "onQRDecoded('\"\"')");
        } else {
            runCmd(wv, "onQRDecoded('" + escapeJs(result.getResult()) + "')");
        }
    }


    @JavascriptInterface
    public void logOut() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("com.drarania.drarania.login_ok", false).apply();
        preferences.edit().putString("login_event", null).apply();
    }


    public static void sendGCM(WebView wv, String data) {
        Log.d(TAG, "Send gcm token");
        runCmd(wv, "setGCMToken('" + data + "')");
    }


    public static void onPause(WebView wv) {
        runCmd(wv, "onAppDeactivate()");
    }
    public static void onResume(WebView wv) {
        runCmd(wv, "onAppActivate()");
    }

    public static void openActiveEventByShortLink(WebView wv, String shortLink) {
        runCmd(wv, "openActiveEventByShortLink('" + escapeJs(shortLink) +"')");
    }

    private static void runCmd(WebView wv, String cmd) {
        // The null callback discards whatever the script returns.
        wv.evaluateJavascript(cmd, null);
    }

    /** Escapes a value for use inside a single-quoted JavaScript string literal. */
    private static String escapeJs(String value) {
        // A null value passes through, and the concatenation in the caller then writes the word
        // null into the script.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the ones added for quotes and line breaks are not
        // doubled; a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
