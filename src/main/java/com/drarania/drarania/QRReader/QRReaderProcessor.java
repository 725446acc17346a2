/*
 * Runs Firebase ML barcode detection limited to QR codes and reports outcomes to the context that
 * created it. detectInImage hands each image to the detector. onSuccess redraws the overlay with
 * the camera image and passes on the first decoded value, while onFailure passes on the exception
 * text. stop closes the detector.
 */
package com.drarania.drarania.QRReader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.drarania.drarania.Common.CameraImageGraphic;
import com.drarania.drarania.Common.FrameMetadata;
import com.drarania.drarania.Common.GraphicOverlay;

import java.io.IOException;
import java.util.List;

public class QRReaderProcessor extends VisionProcessorBase<List<FirebaseVisionBarcode>> {
    private static final String TAG = "QRReaderProcessor";

    private final FirebaseVisionBarcodeDetector detector;

    private QRReaderInterface listener;

    public QRReaderProcessor(Context context) {
        FirebaseVisionBarcodeDetectorOptions options =
                new FirebaseVisionBarcodeDetectorOptions.Builder()
                        .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                        .build();
        detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
        // The context must implement QRReaderInterface, otherwise construction throws
        // ClassCastException.
        this.listener = (QRReaderInterface)context;
    }

    @Override
    public void stop() {
        try {
            detector.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception thrown while trying to close Barcode detector", e);
        }
    }

    @Override
    protected Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return detector.detectInImage(image);
    }

    @Override
    protected void onSuccess(
            @Nullable Bitmap originalCameraImage,
            @NonNull List<FirebaseVisionBarcode> result,
            @NonNull FrameMetadata frameMetadata,
            @NonNull GraphicOverlay graphicOverlay) {
        // Clearing first keeps graphics from earlier frames off the overlay; postInvalidate below
        // requests a redraw from any thread.
        graphicOverlay.clear();
        if (originalCameraImage != null) {
            CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
            graphicOverlay.add(imageGraphic);
        }
        graphicOverlay.postInvalidate();
        // An empty list is not reported, so frames without a QR code produce no callback; with
        // several codes, only the first is passed on.
        if (result.size() > 0) {
            FirebaseVisionBarcode barcode = result.get(0);
            String displayValue = barcode.getDisplayValue();

            listener.onQRResult(new QRResult(null, displayValue));
        }
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        Log.e(TAG, "Barcode detection error", e);

        // Errors travel in the same QRResult with a null result, so the listener has to check
        // getError to tell the two cases apart.
        listener.onQRResult(new QRResult(e.toString(), null));
    }

}
