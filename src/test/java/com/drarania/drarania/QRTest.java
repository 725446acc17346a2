/*
 * Robolectric tests of the QR scanning round trip and of QRResult. MainActivity's bridge starts
 * LivePreviewActivity for a result. The tests grant or withhold the camera permission and fire the
 * fake preview surface's callbacks so the scanner opens and previews its camera. They then push
 * synthetic NV21 frames through the shadow camera's preview callback and idle the looper so
 * detection can finish. The scanner's result intent is handed back to MainActivity by hand, and
 * the page's reaction is read as the last script it ran, using helpers shared with
 * MainActivityTest.
 */
package com.drarania.drarania;

import static com.drarania.drarania.MainActivityTest.app;
import static com.drarania.drarania.MainActivityTest.bridge;
import static com.drarania.drarania.MainActivityTest.idle;
import static com.drarania.drarania.MainActivityTest.lastScript;
import static com.drarania.drarania.MainActivityTest.launchIntent;
import static com.drarania.drarania.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarania.drarania.QRReader.QRResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QRTest {

    /** An NV21 preview frame of the camera's size, white, with a QR code of the value when one is given. */
    private static byte[] frame(Camera camera, String value) throws Exception {
        // Sizes the frame from the camera's own preview size, so its length and row stride match
        // what the scanner decodes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size Y plane followed by a half-size interleaved chroma plane: a 640x480
        // preview needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 0xff makes every luma byte white; dark modules are then written into the Y plane only.
        Arrays.fill(nv21, (byte) 0xff);
        if (value != null) {
            // A square code whose side is the preview height, so it fits vertically; QRCodeWriter
            // includes a quiet-zone margin, and the code sits at the top-left of the frame.
            BitMatrix code = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Row y starts at y * width in the Y plane, so a dark module at (x, y)
                        // sets that one luma byte to black.
                        nv21[y * size.width + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    private static Camera camera(LivePreviewActivity scanner) throws Exception {
        // The scanner's private camera field, read by reflection; it is still null while the
        // camera permission is missing, as the second test checks.
        Field field = LivePreviewActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** The camera's preview surface comes up, as the window shows it. */
    private static void showSurface(LivePreviewActivity scanner) {
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview);
        // Robolectric's fake surface never comes up on its own, so each callback the scanner
        // registered is given surfaceCreated by hand before the preview is checked.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    @Test
    public void scannedCodeReachesPage() throws Exception {
        MainActivity activity = start(launchIntent());
        bridge(activity).launchQR();
        // launchQR must have started the scanner for a result; the intent and request code are
        // kept to deliver the answer back later.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LivePreviewActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(MainActivity.QR_ACTIVITY_RESULT, scan.requestCode);

        // Granted before setup, so the scanner can open the camera straight away instead of
        // asking, unlike the second test.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<LivePreviewActivity> controller =
                Robolectric.buildActivity(LivePreviewActivity.class, scan.intent).setup();
        LivePreviewActivity scanner = controller.get();
        showSurface(scanner);
        Camera camera = camera(scanner);
        assertTrue(shadowOf(camera).isPreviewing());

        // A blank frame holds no code; after idling lets the detection finish, the scanner must
        // still be open.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        idle(Duration.ZERO);
        assertFalse(scanner.isFinishing());
        // Only the first code counts.
        shadowOf(camera).invokePreviewCallback(frame(camera, "it's 42%27"));
        shadowOf(camera).invokePreviewCallback(frame(camera, "later"));
        // Both frames are queued before idling, so both detections run; only the first decoded
        // value may become the result.
        idle(Duration.ZERO);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // Robolectric does not route results between activities, so the scanner's result intent is
        // delivered to MainActivity by hand.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // The apostrophe is backslash-escaped for the single-quoted script string, while %27
        // passes through undecoded.
        assertEquals("onQRDecoded('it\\'s 42%27')", lastScript(activity));

        // Destroying the scanner must release the camera.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void scannerAsksForCameraAndReportsFailedDetection() throws Exception {
        MainActivity activity = start(launchIntent());
        bridge(activity).launchQR();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // Without the permission, setup asks for CAMERA and opens no camera.
        LivePreviewActivity scanner = Robolectric.buildActivity(LivePreviewActivity.class, scan.intent).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
        assertNull(camera(scanner));

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant as the system would after the user answers the request.
        scanner.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        showSurface(scanner);
        // A frame shorter than the preview size cannot be read: the detection fails.
        shadowOf(camera(scanner)).invokePreviewCallback(new byte[16]);
        idle(Duration.ZERO);
        // A failed detection still ends the scan.
        assertTrue(scanner.isFinishing());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("onQRDecoded('\"\"')", lastScript(activity));

        // Leaving a scanner with Back hands back no result, and the page is told nothing.
        bridge(activity).launchQR();
        scan = shadowOf(activity).getNextStartedActivityForResult();
        scanner = Robolectric.buildActivity(LivePreviewActivity.class, scan.intent).setup().get();
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        // The scanner's own result code and intent are passed on, not an assumed RESULT_OK.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The expected script equals the previous one, which shows the cancelled scan made the
        // page run nothing new.
        assertEquals("onQRDecoded('\"\"')", lastScript(activity));
    }

    @Test
    public void qrResultSurvivesParcelAndEscapesJson() {
        Parcel parcel = Parcel.obtain();
        new QRResult(null, "a\"b\\c\nd").writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise createFromParcel would read from where
        // the write ended.
        parcel.setDataPosition(0);
        QRResult back = QRResult.CREATOR.createFromParcel(parcel);
        // A null error stays null through the parcel rather than becoming a string.
        assertNull(back.getError());
        assertEquals("a\"b\\c\nd", back.getResult());

        // toJSONObject returns a JSON string: a null field becomes the quoted text null, and
        // quotes, backslashes and newlines are backslash-escaped.
        assertEquals("{\"error\": \"null\", \"result\": \"a\\\"b\\\\c\\nd\"}", QRResult.toJSONObject(back));
        // A carriage return in the error is escaped as \r.
        assertEquals("{\"error\": \"bad\\r\", \"result\": \"null\"}", QRResult.toJSONObject(new QRResult("bad\r", null)));
    }
}
