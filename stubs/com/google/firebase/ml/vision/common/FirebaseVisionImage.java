/*
 * Stand-in for Firebase ML Kit's FirebaseVisionImage (firebase-ml-vision is not served here): an
 * NV21 frame or a bitmap, read as ZXing luminance.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {
    private final ByteBuffer data;
    private final FirebaseVisionImageMetadata metadata;
    private final Bitmap bitmap;

    private FirebaseVisionImage(ByteBuffer data, FirebaseVisionImageMetadata metadata, Bitmap bitmap) {
        this.data = data;
        this.metadata = metadata;
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromByteBuffer(ByteBuffer data, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(data, metadata, null);
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(null, null, bitmap);
    }

    /** The image's luminance; IllegalArgumentException when the data does not hold the frame. */
    public LuminanceSource getLuminanceSource() {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new RGBLuminanceSource(width, height, pixels);
        }
        ByteBuffer frame = data.duplicate();
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        // Only the Y plane is read, with no format or rotation from the metadata, which the real
        // class honors; getLuminanceSource itself exists only in this stub.
        return new PlanarYUVLuminanceSource(bytes, metadata.width, metadata.height,
                0, 0, metadata.width, metadata.height, false);
    }
}
