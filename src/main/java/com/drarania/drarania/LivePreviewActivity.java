/*
 * Runs the camera preview on a surface and sends each preview frame, with the overlay, to a QR
 * reader processor that reports back through onQRResult. The camera is opened once permission is
 * held, either at creation or after the permission dialog. The preview starts only when both the
 * camera and the surface exist, so whichever arrives second triggers it. onDestroy detaches the
 * frame callback, releases the camera and stops the processor.
 */
package com.drarania.drarania;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarania.drarania.Common.FrameMetadata;
import com.drarania.drarania.Common.GraphicOverlay;
import com.drarania.drarania.QRReader.QRReaderInterface;
import com.drarania.drarania.QRReader.QRReaderProcessor;
import com.drarania.drarania.QRReader.QRResult;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows the camera preview, reads QR codes from its frames and returns the first result to
 * MainActivity in the extra "result".
 */
public class LivePreviewActivity extends ActionBarActivity
        implements QRReaderInterface, SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = LivePreviewActivity.class.getName();

    /**
     * Request code that ties the answer in onRequestPermissionsResult back to this request.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 124;

    private GraphicOverlay graphicOverlay;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private QRReaderProcessor processor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // An empty results array means the request was cancelled; a cancel, a refusal or another
        // request code leaves the camera unopened.
        if (requestCode == PERMISSION_REQUEST_CAMERA && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    private void startCamera() {
        // The processor exists before the preview callback is set, so the first frame already has
        // somewhere to go.
        processor = new QRReaderProcessor(this);
        camera = Camera.open();
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Called from both startCamera and surfaceCreated; whichever runs first returns here, and
        // the other one starts the preview.
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Unable to start the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a later startPreview call does not attach the camera to a surface that
        // is gone.
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame size is read from the camera's current parameters on every frame, and the byte
        // array is wrapped rather than copied.
        Camera.Size size = camera.getParameters().getPreviewSize();
        processor.process(ByteBuffer.wrap(data), new FrameMetadata(size.width, size.height), graphicOverlay);
    }

    @Override
    public void onQRResult(QRResult result) {
        // Results that arrive after finish has been called are ignored, so only the first result
        // reaches the caller.
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            // The callback is removed before release so that no frame reaches onPreviewFrame with
            // a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            processor.stop();
        }
    }
}
