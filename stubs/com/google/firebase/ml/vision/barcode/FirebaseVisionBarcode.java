// Stand-in for Firebase ML Vision (not served by any registry): one barcode found in an image.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String displayValue;

    public FirebaseVisionBarcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public String toString() {
        return "FirebaseVisionBarcode(" + displayValue + ")";
    }
}
