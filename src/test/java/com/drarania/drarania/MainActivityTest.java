/*
 * Robolectric tests that drive MainActivity through its WebView's clients, its JavaScript bridge
 * and system events, then check views, loaded URLs, scripts, started intents and stored
 * preferences. The static helpers here start the activity past its splash timer, reach the
 * WebView's shadow and the bridge, and switch connectivity, and PushTest reuses them. Each test
 * acts as Android or the page would, for example by calling onPageFinished or a chrome client
 * callback directly.
 */
package com.drarania.drarania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity is expected to load at start and on every reload; tests also pass it
     * to onPageFinished.
     */
    static final String LANDING = "https://app.example.com/group/1";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launchIntent() {
        // The intent the launcher would send, resolved from the app's own package.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts MainActivity from the intent and lets the splash timer run out. */
    static MainActivity start(Intent intent) {
        // setup runs the whole sequence from create to visible, and the one-second idle then lets
        // the splash timer fire.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(Duration.ofSeconds(1));
        return activity;
    }

    static void idle(Duration duration) {
        // Advances the main looper's virtual clock and runs whatever falls due; Duration.ZERO runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static String lastLoaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The last script that the app ran in the page. */
    static String lastScript(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    static JSInterface bridge(Activity activity) {
        // The object registered under the name Android; the cast fails if an object of another
        // type is registered there.
        return (JSInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static SharedPreferences prefs() {
        // The default preferences file, where the tests find the login and token state.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The WebViewClient the app installed, called directly to act as the WebView would.
     */
    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active Wi-Fi network, and null means no active network at all.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void startShowsSplashThenLandingPageInWebView() {
        // Only create runs at first, so the checks before start see just what onCreate leaves
        // behind.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).create();
        MainActivity activity = controller.get();
        WebView webView = webView(activity);
        assertEquals(LANDING, lastLoaded(activity));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The app appends its own marker to the WebView's default user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" Native Android"));
        assertTrue(bridge(activity) instanceof JSInterface);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Typeface font = ((TextView) activity.findViewById(R.id.errorHeadline)).getTypeface();
        // A custom typeface is set on the error headline and shared with the refresh button.
        assertNotEquals(Typeface.DEFAULT, font);
        assertEquals(font, ((TextView) activity.findViewById(R.id.refresh_button)).getTypeface());
        // No Play services on this host: play-services-base shows its dialog.
        Dialog playServices = ShadowDialog.getLatestDialog();
        assertTrue(playServices.isShowing());

        // The splash shows first, and one second later the main view with the WebView replaces it.
        controller.start().postCreate(null).resume().visible();
        assertTrue(visible(activity, R.id.splashview));
        assertFalse(visible(activity, R.id.mainView));
        idle(Duration.ofSeconds(1));
        assertFalse(visible(activity, R.id.splashview));
        assertTrue(visible(activity, R.id.mainView));
        assertTrue(visible(activity, R.id.webview));
    }

    @Test
    public void deepLinkOpensEventOnceThePageShows() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example.com/event/it's%2527")));
        // The splash timer ran out before the page finished loading.
        assertEquals("onAppActivate()", lastScript(activity));
        client(activity).onPageFinished(webView(activity), LANDING);
        // The percent-encoded percent decodes once, so it's%2527 becomes it's%27, and the quote is
        // escaped with a backslash so the script argument stays quoted.
        assertEquals("openActiveEventByShortLink('it\\'s%27')", lastScript(activity));

        // Another script followed by a second page finish shows that the short link is opened only
        // once.
        webView(activity).evaluateJavascript("other()", null);
        client(activity).onPageFinished(webView(activity), LANDING);
        assertEquals("other()", lastScript(activity));

        // A link without a short link, or none at all, just starts the app.
        for (Uri link : new Uri[]{Uri.parse("https://app.example.com/event/"), null}) {
            // Both start on the landing page and send the page only its activation call.
            activity = start(new Intent(Intent.ACTION_VIEW, link));
            client(activity).onPageFinished(webView(activity), LANDING);
            assertEquals(LANDING, lastLoaded(activity));
            assertEquals("onAppActivate()", lastScript(activity));
        }
    }

    @Test
    public void offlineAndPageErrorsShowErrorViewUntilReloaded() {
        // Connectivity is cleared before the activity exists, so onCreate itself shows the error
        // view.
        setConnected(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        assertTrue(visible(activity, R.id.errorView));
        // Offline, the WebView fails to load the page; the splash timer keeps the error view.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", LANDING);
        client(activity).onPageFinished(webView(activity), LANDING);
        idle(Duration.ofSeconds(1));
        assertTrue(visible(activity, R.id.errorView));
        assertFalse(visible(activity, R.id.mainView));

        // The connection comes back: the system broadcast reaches the app's receiver.
        setConnected(true);
        // Idling lets the queued broadcast handling run before the reload is checked.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ZERO);
        // Back online, the landing page loads again, but the main view returns only once the page
        // reports finished.
        assertEquals(LANDING, lastLoaded(activity));
        client(activity).onPageFinished(webView(activity), LANDING);
        assertTrue(visible(activity, R.id.mainView));
        assertFalse(visible(activity, R.id.errorView));

        // Losing the connection later shows the error view again, with no page error involved.
        setConnected(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ZERO);
        assertTrue(visible(activity, R.id.errorView));
        assertFalse(visible(activity, R.id.mainView));

        setConnected(true);
        // Loading a blank page first makes the next check prove that the refresh button reloaded
        // the landing URL.
        webView(activity).loadUrl("about:blank");
        activity.findViewById(R.id.refresh_button).performClick();
        assertEquals(LANDING, lastLoaded(activity));
        client(activity).onPageFinished(webView(activity), LANDING);
        assertTrue(visible(activity, R.id.mainView));
        assertFalse(visible(activity, R.id.errorView));
    }

    @Test
    public void backGoesBackInPageHistoryElseCloses() {
        // start has already run the splash timer, so the WebView is the one showing.
        MainActivity activity = start(launchIntent());
        ShadowWebView shadow = shadowOf(webView(activity));
        // The shadow decides canGoBack, and the goBack count shows whether back went into page
        // history.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        activity.onBackPressed();
        // No further goBack call is made: with no history, back finishes the activity instead.
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenViewReplacesWebViewAndBack() {
        MainActivity activity = start(launchIntent());
        RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.custom_view_container);
        FrameLayout video = new FrameLayout(activity);
        // An array element so that the anonymous callback can record the call.
        final boolean[] hidden = {false};
        chrome(activity).onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertTrue(visible(activity, R.id.custom_view_container));
        // The custom view becomes the container's first child while the WebView is hidden.
        assertEquals(video, container.getChildAt(0));
        assertFalse(visible(activity, R.id.webview));

        chrome(activity).onHideCustomView();
        // Hiding calls the page's callback, empties the container and restores the WebView.
        assertTrue(hidden[0]);
        assertEquals(0, container.getChildCount());
        assertFalse(visible(activity, R.id.custom_view_container));
        assertTrue(visible(activity, R.id.webview));
    }

    @Test
    public void geolocationAllowedForOwnOriginOnly() {
        MainActivity activity = start(launchIntent());
        final List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        };
        // For the app's own origin, the location permission is requested from the system.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://app.example.com", callback);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        chrome(activity).onGeolocationPermissionsShowPrompt("https://other.example.org", callback);
        // Each prompt answers through the callback, so both origins appear in call order.
        assertEquals(Arrays.asList("https://app.example.com true", "https://other.example.org false"), answers);
    }

    @Test
    public void newWindowOpensSystemBrowser() {
        MainActivity activity = start(launchIntent());
        // The hit test result supplies the link's URL, since onCreateWindow itself receives no
        // URL.
        shadowOf(webView(activity)).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example.org/page"));
        // Returning true claims the window request, and the link goes to the system browser as a
        // VIEW intent.
        assertTrue(chrome(activity).onCreateWindow(webView(activity), false, true, null));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example.org/page"), browser.getData());

        // So does a followed link to another site; the app's own links stay in the WebView.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://app.example.com/event/abc"));
        // Null means nothing was started for the app's own link.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://other.example.org/next"));
        assertEquals(Uri.parse("https://other.example.org/next"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** The device's media provider, which Android asks to scan a camera's file: output into a content Uri. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call returns the same content Uri under EXTRA_STREAM, and the other operations
            // return null or zero.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileUploadAsksPermissionsThenHandsPickedFileToPage() throws Exception {
        // Registers MediaProvider under the media authority for this test.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MainActivity activity = start(launchIntent());
        final List<Object> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                // A null answer is recorded as null so that a cancel stays distinct from a list of
                // Uris.
                received.add(value == null ? null : Arrays.asList(value));
            }
        };
        // Without the permissions the chooser is refused: it returns false, the three permissions
        // are requested, and the callback is not called.
        assertFalse(chrome(activity).onShowFileChooser(webView(activity), callback, null));
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Takes the next started-for-result entry off the queue, if there is one, so that the loop
        // reads only its own choosers.
        shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(received.isEmpty());

        // Granting the three permissions lets the following chooser calls go ahead.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A camera app that resolves ACTION_IMAGE_CAPTURE lets the chooser offer the camera as its
        // first initial intent.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // A picked image, a photo taken with the camera, a cancel.
        Uri picked = Uri.parse("content://media/external/images/1");
        // With RESULT_OK and no data the page gets a file Uri ending in .jpg instead, and a cancel
        // gives null.
        Intent[] results = {new Intent().setData(picked), null, null};
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int i = 0; i < 3; i++) {
            assertTrue(chrome(activity).onShowFileChooser(webView(activity), callback, null));
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
            Parcelable[] initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) initial[0]).getAction());
            // Delivers the result to the activity as if the chooser had returned.
            shadowOf(activity).receiveResult(chooser.intent, codes[i], results[i]);
        }
        assertEquals(Arrays.asList(picked), received.get(0));
        Uri photo = ((List<Uri>) received.get(1)).get(0);
        assertEquals("file", photo.getScheme());
        assertTrue(photo.getPath().endsWith(".jpg"));
        assertNull(received.get(2));

        // Older WebViews call openFileChooser instead.
        final List<Uri> legacy = new ArrayList<>();
        ValueCallback<Uri> legacyCallback = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                legacy.add(value);
            }
        };
        for (Intent result : new Intent[]{new Intent().setData(picked), null}) {
            // Called through reflection, since openFileChooser is not part of the WebChromeClient
            // type that the helper returns.
            chrome(activity).getClass().getMethod("openFileChooser", ValueCallback.class, String.class)
                    .invoke(chrome(activity), legacyCallback, "image/*");
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        }
        assertEquals(picked, legacy.get(0));
        // A null result still gives the legacy callback a .jpg path, as in the camera case above.
        assertTrue(legacy.get(1).getPath().endsWith(".jpg"));
    }

    @Test
    public void pageShowsToast() {
        MainActivity activity = start(launchIntent());
        // The page's toast text is shown unchanged.
        bridge(activity).showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutClearsLogin() {
        MainActivity activity = start(launchIntent());
        // A login with an event id sets LOGIN_OK and stores the event.
        bridge(activity).loginOk("{\"event_id\":\"e1\"}");
        assertTrue(prefs().getBoolean(MainActivity.LOGIN_OK, false));

        bridge(activity).logOut();
        // The default of true shows that the key is written as false rather than removed, while
        // login_event is removed.
        assertFalse(prefs().getBoolean(MainActivity.LOGIN_OK, true));
        assertFalse(prefs().contains("login_event"));
    }
}
