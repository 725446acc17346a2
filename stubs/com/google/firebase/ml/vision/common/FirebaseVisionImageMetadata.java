/*
 * Stand-in for Firebase ML Kit's FirebaseVisionImageMetadata (firebase-ml-vision is not served
 * here): the size of an NV21 camera frame.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
    final int width;
    final int height;

    private FirebaseVisionImageMetadata(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static class Builder {
        private int width;
        private int height;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            // Holds only size; the real metadata also has format and rotation.
            return new FirebaseVisionImageMetadata(width, height);
        }
    }
}
