/*
 * Boots MainActivity in Robolectric and moves it through three stages: just started, past the
 * splash timer, and page reported as loaded. At each stage it prints which of the splash, main and
 * error views are visible, the WebView's last URL and last script, its user agent, and the message
 * of any dialog still showing. Finally it renders the window's decor view into a bitmap and writes
 * it out as a PNG.
 */
package com.drarania.drarania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does, under Robolectric: the launcher intent, or with
 * -Ddeeplink=URL a VIEW intent. Prints what the screen shows and saves it to target/screen.png.
 * Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Sends the app's Log output to the console, next to the printed states.
        ShadowLog.stream = System.out;
        String deepLink = System.getProperty("deeplink");
        Intent intent = deepLink == null
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // setup runs create, start, postCreate, resume and visible, so the views exist and are
        // laid out before the first print.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        print("started", activity);
        // One second of virtual time lets the splash timer's posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("after the splash timer", activity);
        // Robolectric loads no web content: tell the app the page has loaded, as the WebView does.
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        print("after the page loaded", activity);

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under the class's native graphics mode, this draw produces real pixels for the PNG.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }

    private static void print(String when, Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("== " + when);
        System.out.println("splash view visible: " + visible(activity, R.id.splashview));
        System.out.println("main view visible:   " + visible(activity, R.id.mainView));
        System.out.println("error view visible:  " + visible(activity, R.id.errorView));
        System.out.println("WebView page:        " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("page's last script:  " + shadowOf(webView).getLastEvaluatedJavascript());
        System.out.println("user agent:          " + webView.getSettings().getUserAgentString());
        // Only the most recent dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // A dialog without the standard message view prints an empty message.
            System.out.println("dialog showing:      " + (message == null ? "" : message.getText()));
        }
    }

    private static boolean visible(Activity activity, int id) {
        // Throws if the layout has no view with that id.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
