/*
 * Callback through which QRReaderProcessor delivers each decoded QR value or detection error.
 */
package com.drarania.drarania.QRReader;

public interface QRReaderInterface {
    public void onQRResult(QRResult result);
}
