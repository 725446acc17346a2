/*
 * Turns camera frames and bitmaps into a FirebaseVisionImage, runs the subclass's detector on it,
 * and routes the task's outcome to the subclass's onSuccess or onFailure. Both process methods
 * return at once and the outcome arrives later through task listeners, so several frames can be in
 * flight together. Frames from a buffer carry no original bitmap, while bitmap input passes itself
 * along.
 */
package com.drarania.drarania.QRReader;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.drarania.drarania.Common.FrameMetadata;
import com.drarania.drarania.Common.GraphicOverlay;
import com.drarania.drarania.Common.VisionImageProcessor;

import java.nio.ByteBuffer;

/**
 * Runs a detector on each frame and hands its outcome to onSuccess or onFailure.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    @Override
    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // Only width and height are set, and every other metadata field is left to the builder's
        // defaults.
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setWidth(frameMetadata.getWidth())
                .setHeight(frameMetadata.getHeight())
                .build();
        detectInVisionImage(null, FirebaseVisionImage.fromByteBuffer(data, metadata), frameMetadata, graphicOverlay);
    }

    @Override
    public void process(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        // The frame size comes from the bitmap itself; for example, a 640x480 bitmap gives
        // FrameMetadata(640, 480).
        detectInVisionImage(bitmap, FirebaseVisionImage.fromBitmap(bitmap),
                new FrameMetadata(bitmap.getWidth(), bitmap.getHeight()), graphicOverlay);
    }

    private void detectInVisionImage(final Bitmap originalCameraImage, FirebaseVisionImage image,
                                     final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
        detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<T>() {
                    @Override
                    public void onSuccess(T result) {
                        // Qualified with VisionProcessorBase.this because a bare onSuccess here
                        // would call the listener's own method and recurse.
                        VisionProcessorBase.this.onSuccess(originalCameraImage, result, frameMetadata, graphicOverlay);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        VisionProcessorBase.this.onFailure(e);
                    }
                });
    }

    /**
     * Starts detection and returns its pending task; the base class only attaches listeners to it.
     */
    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    /**
     * The bitmap is null for frames that came in as a byte buffer.
     */
    protected abstract void onSuccess(@Nullable Bitmap originalCameraImage, @NonNull T result,
                                      @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onFailure(@NonNull Exception e);
}
