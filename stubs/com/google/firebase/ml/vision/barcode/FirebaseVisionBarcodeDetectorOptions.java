// Stand-in for Firebase ML Vision (not served by any registry): the barcode formats a detector
// looks for.
package com.google.firebase.ml.vision.barcode;

import java.util.HashSet;
import java.util.Set;

public class FirebaseVisionBarcodeDetectorOptions {

    private final Set<Integer> formats;

    private FirebaseVisionBarcodeDetectorOptions(Set<Integer> formats) {
        this.formats = formats;
    }

    public boolean includes(int format) {
        return formats.contains(format);
    }

    public static class Builder {

        private final Set<Integer> formats = new HashSet<>();

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats.clear();
            formats.add(format);
            for (int f : moreFormats) {
                formats.add(f);
            }
            return this;
        }

        /**
         * Built with no formats set, these options include none, unlike Firebase, whose default
         * detects every format.
         */
        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(new HashSet<>(formats));
        }
    }
}
