/*
 * Contract for frame processors that take raw camera buffers with frame metadata, or bitmaps, and
 * draw onto a graphic overlay; stop ends processing.
 */
package com.drarania.drarania.Common;

import android.graphics.Bitmap;

import com.google.firebase.ml.common.FirebaseMLException;

import java.nio.ByteBuffer;

public interface VisionImageProcessor {
    void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws FirebaseMLException;
    void process(Bitmap bitmap, GraphicOverlay graphicOverlay);
    void stop();
}
