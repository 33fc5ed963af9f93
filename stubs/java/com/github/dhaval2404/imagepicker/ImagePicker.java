// Stand-in for the unavailable ImagePicker library: picks an image from the gallery for a fragment and hands it back as a file Uri.
package com.github.dhaval2404.imagepicker;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class ImagePicker {
    public static final int RESULT_ERROR = 64;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Builder with(Fragment fragment) {
            return new Builder(fragment);
        }
    }

    /** The result reaches the fragment's onActivityResult: RESULT_OK with data.getData() = file Uri, or RESULT_ERROR. */
    public static final class Builder {
        private final Fragment fragment;
        private final Intent intent;

        Builder(Fragment fragment) {
            this.fragment = fragment;
            intent = new Intent(fragment.requireContext(), ImagePickerActivity.class);
        }

        /** Largest file size in KB. */
        public Builder compress(int maxSize) {
            intent.putExtra("maxSize", maxSize);
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            intent.putExtra("maxWidth", width).putExtra("maxHeight", height);
            return this;
        }

        /** The gallery is the only source here. */
        public Builder galleryOnly() {
            return this;
        }

        public Builder cropSquare() {
            intent.putExtra("cropSquare", true);
            return this;
        }

        public Builder galleryMimeTypes(String[] mimeTypes) {
            intent.putExtra("mimeTypes", mimeTypes);
            return this;
        }

        public void start() {
            start(ImagePickerActivity.PICK);
        }

        public void start(int requestCode) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
