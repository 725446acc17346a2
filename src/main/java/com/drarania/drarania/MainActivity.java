/*
 * Hosts a full-screen WebView that loads a landing page built from resources and exposes a
 * JavaScript bridge named "Android", switching among splash, error and main layouts as loading
 * proceeds. The splash stays up until both a one-second timer has run and no load error is
 * flagged; the page finishing, a failed load and connectivity broadcasts drive later switches
 * between the main and error views. State shared with the rest of the app lives in default
 * SharedPreferences: launch-from-notification, pending deep-link event, login and push-token
 * flags. Local broadcasts, registered only between onResume and onPause, deliver connectivity
 * changes, new push tokens and notification dialogs, which are queued and shown one at a time.
 * Results from the file chooser, camera and QR scanner come back through onActivityResult and are
 * handed to the page.
 */
package com.drarania.drarania;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.drarania.drarania.QRReader.QRResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends ActionBarActivity
        implements NotificationDialog.NoticeDialogListener, JSInterface.JSListeners {
    private WebView webView;
    private String url;
    private Context context;

    private ImageView splashView;
    /**
     * Set by onReceivedError and cleared only by loadDrarania, so one failed load keeps the error
     * view until a reload is started.
     */
    private Boolean webViewError = false;
    /**
     * Set when the one-second splash timer finishes; showWebView will not reveal the page before
     * this.
     */
    private Boolean splashFinish = false;
    /**
     * Set on the first onPageFinished and never cleared; gates the deep-link jump in showWebView.
     */
    private Boolean pageFinished = false;

    private RelativeLayout errorView;
    private RelativeLayout mainView;

    private TextView headline;
    private TextView lineone;
    private TextView linetwo;
    private Button refreshButton;

    /**
     * Connectivity seen at the last onResume or broadcast, so the receiver acts only on
     * transitions.
     */
    private boolean connected;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String TAG = MainActivity.class.getName();

    /**
     * Action names for local broadcasts; GCM_TOKEN and LOGIN_OK are also used as SharedPreferences
     * keys.
     */
    public static final String NEW_TOKEN = "com.drarania.drarania.new_token";
    public static final String GCM_TOKEN = "com.drarania.drarania.gcm_token";
    public static final String LOGIN_OK = "com.drarania.drarania.login_ok";
    public static final String CONNECTION_CHANGED = "com.drarania.drarania.connection_changed";
    public static final String SHOW_BACK_BUTTON = "com.drarania.drarania.show_back_button";
    public static final String SHOW_NOTIFICATION_DIALOG = "com.drarania.drarania.show_notification_dialog";

    /**
     * Appended after a space to the WebView's default user agent, so the page can tell it runs
     * inside this app.
     */
    private static final String USER_AGENT_STRING = "Native Android";

    /**
     * The head entry is the dialog currently on screen; it is removed only when that dialog's
     * positive button is pressed.
     */
    private ArrayList<OnlineNotification> notificationQueue;

    /**
     * Holds a view the page asks to show outside the WebView, such as full-screen video, until
     * onHideCustomView.
     */
    private FrameLayout mCustomView;
    private RelativeLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Has the same value as INPUT_FILE_REQUEST_CODE, so onActivityResult tells the two chooser
     * paths apart by which callback is non-null.
     */
    private final static int FILECHOOSER_RESULTCODE=1;
    private ValueCallback<Uri> mUploadMessage;
    private Uri mCapturedImageURI = null;

    /**
     * Pending callback of the current file chooser; must receive exactly one value, null included,
     * before a new chooser starts.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Stored with a "file:" prefix so onActivityResult can turn it straight into a Uri.
     */
    private String mCameraPhotoPath;

    public static final int QR_ACTIVITY_RESULT = 1337;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActicityResult, resultCode: "+resultCode+" requestCode: "+requestCode);
        if(requestCode == QR_ACTIVITY_RESULT) {
            handleQRResult(data);
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            // Check that the response is a good one
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // A camera app given EXTRA_OUTPUT writes to the prepared file and may return no
                // data, so the saved photo path stands in for the result.
                if(data == null) {
                    // If there is not data, then we may have taken a photo
                    if(mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if(dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // Always answered, with null on cancel or on empty data, and then cleared so the
            // WebView can open another chooser.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                // With no returned Uri the legacy path falls back to the file prepared for the
                // camera in openFileChooser.
                result = data == null || data.getData() == null ? mCapturedImageURI : data.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();
        getSupportActionBar().hide();
        // Orientation lock comes from a boolean resource, so it can differ per build or device
        // configuration.
        if(getResources().getBoolean(R.bool.portrait_only)){
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The integer group id is appended straight to the landing-page string with no separator;
        // with a group id of 7 the URL ends in "7".
        url = getString(R.string.landing_page_url) + getResources().getInteger(R.integer.group_id);

        splashView  = (ImageView)findViewById(R.id.splashview);
        errorView = (RelativeLayout)findViewById(R.id.errorView);
        mainView = (RelativeLayout)findViewById(R.id.mainView);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/CircularSpAppm5T-Book.ttf");
        headline = (TextView)findViewById(R.id.errorHeadline);
        lineone = (TextView)findViewById(R.id.errorLineone);
        linetwo = (TextView)findViewById(R.id.errorLinetwo);
        refreshButton = (Button)findViewById(R.id.refresh_button);

        headline.setTypeface(font);
        lineone.setTypeface(font);
        linetwo.setTypeface(font);
        refreshButton.setTypeface(font);

        mCustomViewContainer = (RelativeLayout) findViewById(R.id.custom_view_container);
        webView = (WebView)findViewById(R.id.webview);
        // Remote inspection of the page through developer tools is switched off.
        WebView.setWebContentsDebuggingEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);

        // Enable file resolution from webpage
        webView.getSettings().setAllowFileAccess(true);

        // Enable multiple windows
        webView.getSettings().setSupportMultipleWindows(true);

        // Enable domstorage
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()+ " "+
                USER_AGENT_STRING);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // The bridge gets this activity as its listener; its calls into onLoginOk and onLaunchQR
        // arrive off the UI thread, which is why those methods post WebView work with
        // runOnUiThread.
        webView.addJavascriptInterface(new JSInterface(this),"Android");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Loading starts before the splash timer, so the page and the timer race; showWebView
        // handles either order.
        loadDrarania();

        // Created before any broadcast can arrive, since the receiver is registered only later in
        // onResume.
        notificationQueue = new ArrayList<OnlineNotification>();

        // Init a timer to stop the splashscreen
        new CountDownTimer(1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                splashFinish = true;
                showWebView();
            }
        }.start();

        Intent i = getIntent();
        // Saved so onResume, through hasNewNotification, reloads the page once and then clears the
        // flag.
        if (i.hasExtra("from_notification")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean("from_notification", true).apply();
        }
        if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
            // Only the third path segment is used as the event id; it is opened by showWebView
            // after the page has finished loading.
            String eventId = parseDeepLinkPath(i.getData().getPath());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean("goto_event",true).apply();
            prefs.edit().putString("goto_event_id",eventId).apply();
        }
        // Shows a resolution dialog, or finishes the activity, when Play services are missing.
        checkPlayServices();
    }

    /**
     * API 23 is where runtime permissions begin, so onShowFileChooser checks them only from there
     * on.
     */
    public boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static final int PERMISSION_REQUEST_STORAGE = 123;
    private static final int PERMISSION_REQUEST_CAMERA = 124;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch(requestCode) {
            case PERMISSION_REQUEST_STORAGE:
            case PERMISSION_REQUEST_CAMERA:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        System.out.println("onReqeustPermissionResult ");
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Marks the activity as in front; onPause sets it back to false.
        prefs.edit().putBoolean("isactive", true).apply();
        clearNotificationCount();

        // Baseline for the receiver, which compares every later change with this value.
        connected = isConnected();
        if (!connected) {
            showErrorView();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.CONNECTION_CHANGED);
        filter.addAction(MainActivity.NEW_TOKEN);
        filter.addAction(MainActivity.SHOW_NOTIFICATION_DIALOG);
        filter.addAction(MainActivity.SHOW_BACK_BUTTON);
        // Paired with the unregister in onPause, so broadcasts sent while paused are lost; the
        // token block below makes up for a missed token.
        LocalBroadcastManager.getInstance(this).registerReceiver(bReceiver, filter);

        if (hasNewNotification()) {
            // Reloads so a page opened from a notification shows current content, then clears the
            // flag so it happens once.
            webView.reload();
            prefs.edit().putBoolean("from_notification", false).apply();
        }

        /* if token received when MainActivity was not active, make sure to send it when activity resumes*/
        if (prefs.getBoolean("login_ok",false) && !prefs.getBoolean(MainActivity.LOGIN_OK,false)) {
            // The plain "login_ok" key and the LOGIN_OK constant are different keys; promoting the
            // first to the second marks login as handled and sends any stored token once.
            prefs.edit().putBoolean(MainActivity.LOGIN_OK, true).apply();
            if (prefs.getString(MainActivity.GCM_TOKEN,null) != null) {
                Log.d(TAG,"Send gcm token from resume");
                JSInterface.sendGCM(webView, prefs.getString(MainActivity.GCM_TOKEN, null));
            }
        }
        // Lets the page react to the activity returning to the foreground; onPause sends the
        // matching call.
        JSInterface.onResume(webView);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"Pause");
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
        spref.edit().putBoolean("isactive", false).apply();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
        JSInterface.onPause(webView);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean checkPlayServices() {
        // Returns true only when Play services report SUCCESS; a resolvable error shows the system
        // dialog, any other error closes the activity.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Compares only scheme and host with the landing URL, both case-insensitively, ignoring port
     * and path; a scheme "HTTPS" matches "https", while a null origin or a Uri without a host
     * gives false.
     */
    private boolean isAppOrigin(String origin) {
        if (origin == null || url == null) {
            return false;
        }
        Uri originUri = Uri.parse(origin);
        Uri appUri = Uri.parse(url);
        String host = originUri.getHost();
        String scheme = originUri.getScheme();
        return host != null && scheme != null
                && host.equalsIgnoreCase(appUri.getHost())
                && scheme.equalsIgnoreCase(appUri.getScheme());
    }

    /**
     * Splitting "/event/abc" on "/" gives "", "event", "abc", so the result is "abc"; a path with
     * fewer than two segments gives null.
     */
    private String parseDeepLinkPath(String path) {
        System.out.println(path);
        String[] links = path.split("/");
        return links.length > 2 ? links[2] : null;
    }

    private void loadUrl(WebView wv, String url) {
        Log.d(TAG,"Load url: "+url);
        wv.loadUrl(url);
    }

    private class MyWebChromeClient extends WebChromeClient {
        private String mGeolocationOrigin;
        private GeolocationPermissions.Callback mGeolocationCallback;

        @Override
        public void onShowCustomView (View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if(view instanceof FrameLayout){
                FrameLayout frame = (FrameLayout) view;
                MainActivity.this.mCustomViewCallback = callback;
                MainActivity.this.mCustomView = frame;
                MainActivity.this.webView.setVisibility(View.GONE);
                MainActivity.this.mCustomViewContainer.addView(MainActivity.this.mCustomView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                MainActivity.this.mCustomViewContainer.setVisibility(View.VISIBLE);
                MainActivity.this.mCustomViewContainer.bringToFront();
            }
        }

        @Override
        public void onHideCustomView () {
            // Returns early when nothing is shown, so repeated hide calls do no harm.
            if (MainActivity.this.mCustomView == null)
                return;

            MainActivity.this.mCustomView.setVisibility(View.GONE);
            MainActivity.this.mCustomViewContainer.removeView(MainActivity.this.mCustomView);
            MainActivity.this.mCustomView = null;
            MainActivity.this.mCustomViewContainer.setVisibility(View.GONE);
            // Telling the WebView the custom view is gone lets it resume inline playback before
            // the WebView is shown again.
            MainActivity.this.mCustomViewCallback.onCustomViewHidden();
            MainActivity.this.webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            System.out.println("Geolocation permission");
            // Grant the app's own pages location access, then ask for the system permission if needed
            boolean allow = isAppOrigin(origin);
            callback.invoke(origin, allow, false);
            // The Android location permission is requested with code 1, which
            // onRequestPermissionsResult passes on to the superclass.
            if (allow && !ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message popupWindowMessage){
            WebView.HitTestResult result = view.getHitTestResult();
            String data = result.getExtra();
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(data));
                MainActivity.this.startActivity(browserIntent);
            } catch (ActivityNotFoundException | NullPointerException e) {
                Log.e(TAG, "ActivityNotFoundException", e);
            }
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
        {
            // If any of the three permissions is missing they are requested and false is returned,
            // so the WebView treats the chooser as not shown and the callback is not kept.
            if (isMarshmallow()) {
                int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);

                if (readPermission == PackageManager.PERMISSION_DENIED || writePermission == PackageManager.PERMISSION_DENIED ||
                        cameraPermission == PackageManager.PERMISSION_DENIED) {
                    System.out.println("Storage deniced");
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, PERMISSION_REQUEST_STORAGE);
                    return false;
                }
            }
            if(mFilePathCallback != null) {
                // Any earlier callback still pending is answered with null first, since the
                // WebView expects every callback to be answered.
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A camera option is offered only when some app can handle the capture intent.
            if(takePictureIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Saved before launch so onActivityResult can find the photo when the camera
                    // returns no data.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    // Without a target file the camera option is dropped and only the picker is
                    // shown.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if(takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            // The camera intent is listed next to the image picker in the same chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            return true;
        }

        // Legacy file chooser callback used by older WebViews
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {

            // Prepares a timestamped file under a Pictures subfolder before launch; its Uri is
            // kept so onActivityResult can use it when the camera returns no data.
            mUploadMessage = uploadMsg;
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            File file = new File(imageStorageDir + File.separator + "IMG_"
                    + String.valueOf(System.currentTimeMillis())
                    + ".jpg");

            mCapturedImageURI = Uri.fromFile(file);

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent chooserIntent;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            chooserIntent = Intent.createChooser(i, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {captureIntent});

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks every page console message as handled.
            return true;
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }


    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG,"Page finished loading: "+url);
            super.onPageFinished(view, url);
            pageFinished = true;
            if (webViewError) {
                showErrorView();
            } else {
                showWebView();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Stays set until the next loadDrarania, so a later onPageFinished for the failed load
            // keeps the error view.
            webViewError = true;
            System.out.println("Error loading drarania: "+description);
            showErrorView();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Pages from the app's own scheme and host stay in the WebView; returning true for all
            // others stops them from loading there.
            if (isAppOrigin(url)) {
                return false;
            }
            // Other sites open in the browser, away from the JavaScript bridge
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFoundException", e);
            }
            return true;
        }
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void refresh() {
        loadDrarania();
    }

    /**
     * Takes a View so it can serve as a click handler; both overloads reload the landing URL.
     */
    public void refresh(View view) {
        loadDrarania();
    }

    private void showWebView() {
        // The splash gives way only after the timer and only without an error; a page still
        // loading then shows in the WebView as it renders.
        if (splashFinish  && !webViewError) {
            hideView(errorView);
            hideView(splashView);

            showView(mainView);
            showView(webView);
        }
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // The deep-link jump waits for the first finished page and the flag is then cleared, so it
        // runs once: if the timer fires first nothing is opened, and the later onPageFinished call
        // opens the event.
        if (pageFinished && !webViewError && preference.getBoolean("goto_event",false)) {
            String eventId = preference.getString("goto_event_id",null);
            if (eventId != null)
                JSInterface.openActiveEventByShortLink(webView, eventId);
            preference.edit().putBoolean("goto_event",false).apply();
        }
    }

    private boolean hasNewNotification() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("from_notification", false);
    }

    private void clearNotificationCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt(Preferences.NOTIFICATION_COUNT, 0).apply();
    }

    private void showErrorView() {
        Log.d(TAG,"Showing Error view");
        hideView(mainView);
        hideView(splashView);
        showView(errorView);
    }

    /**
     * Clears the error flag before loading, so a retry after a failure can end on the page instead
     * of the error view.
     */
    private void loadDrarania() {
        webViewError = false;
        System.out.println(url);
        loadUrl(webView,url);
    }

    private boolean isConnected() {
        // No active network gives null, which counts as disconnected; a network still connecting
        // counts as connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Always shows the head of the queue, so callers must make sure it is not empty.
     */
    private void showNotificationDialog() {
        Log.d(TAG,"Show notification dialog");
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        NotificationDialog dialog = NotificationDialog.newInstance(notificationQueue.get(0));
        dialog.show(ft, "notification_dialog");
    }

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only transitions act: losing the network shows the error view and regaining it
            // reloads the page.
            if (intent.getAction().equals(CONNECTION_CHANGED)) {
                boolean isConnected = isConnected();
                if (connected && !isConnected) {
                    showErrorView();
                } else if(!connected && isConnected) {
                    refresh();
                }
                connected = isConnected;
            } else if(intent.getAction().equals(NEW_TOKEN)) {
                if (intent.hasExtra("token")) {
                    String token = intent.getStringExtra("token");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The token is always stored, so onResume and onLoginOk can send it later if
                    // login has not happened yet.
                    prefs.edit().putString(GCM_TOKEN, token).apply();

                    /* Get token generated from GCM and send to the WebView JS interface if login has succeeded.*/
                    if (prefs.getBoolean(LOGIN_OK,false)) {
                        Log.d(TAG,"Send gcm token from new token");
                        JSInterface.sendGCM(webView, token);
                    }
                }
            } else if (intent.getAction().equals(LOGIN_OK)) {
            } else if (intent.getAction().equals(SHOW_BACK_BUTTON)) {
                Log.d(TAG,"Show back button");
            } else if(intent.getAction().equals(SHOW_NOTIFICATION_DIALOG)) {
                String title = intent.getExtras().getString("title");
                String msg = intent.getExtras().getString("message");
                notificationQueue.add(new OnlineNotification(title,msg));
                Log.d(TAG,"New message added to queue, size: "+Integer.toString(notificationQueue.size()));
                // A size of one means no dialog is on screen yet; later entries wait until
                // onDialogPositiveClick removes the head.
                if(notificationQueue.size() == 1) {
                    showNotificationDialog();
                }
            }
        }
    };

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        notificationQueue.remove(0);
        System.out.println("Size of the queue "+Integer.toString(notificationQueue.size()));
        if (notificationQueue.size() > 0) {
            showNotificationDialog();
        }
    }

    @Override
    public void onLoginOk(int groupId) {
        Log.d(TAG,"LoginOk");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String gcmToken = prefs.getString(GCM_TOKEN,null);
        prefs.edit().putBoolean(LOGIN_OK, true).apply();
        if (webView == null) {
            Log.e(TAG,"Sending GCM token before webView exists");
        }

        if(gcmToken != null) {
            System.out.println("NEW TOKEN " + gcmToken);
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSInterface.sendGCM(webView, gcmToken);
            }
        });
        }
    }

    private void handleQRResult(Intent data) {
        // No data, as when the scanner is left without a result, leaves the page unnotified.
        if (data == null) {
            return;
        }
        final QRResult result = data.getParcelableExtra("result");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSInterface.onQRDecoded(webView,result);
            }
        });
    }

    @Override
    public void onLaunchQR() {
        Log.d(TAG,"Launch QR");
        Intent intent = new Intent(this, LivePreviewActivity.class);
        startActivityForResult(intent,QR_ACTIVITY_RESULT);
    }
}
