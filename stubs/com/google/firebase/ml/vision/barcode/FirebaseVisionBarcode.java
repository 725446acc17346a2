/*
 * Stand-in for Firebase ML Kit's FirebaseVisionBarcode (firebase-ml-vision is not served here):
 * one code that ZXing found.
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String displayValue;

    FirebaseVisionBarcode(String displayValue) {
        this.displayValue = displayValue;
    }

    /**
     * Only this value; the real class also gives raw value and format.
     */
    public String getDisplayValue() {
        return displayValue;
    }
}
