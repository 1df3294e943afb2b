// Stand-in for the dhaval2404 ImagePicker library (not served): the builder with the members the
// app calls. start(int) opens the system's image picker for the mime types given,
// and its answer (the picked image's Uri as the result Intent's data) reaches the activity's
// onActivityResult under the request code given. There is no crop or compress step here: the
// picked image comes back as it is.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    /** Result code of a failed pick; getError reads the message from the result Intent. */
    public static final int RESULT_ERROR = 64;
    public static final String EXTRA_ERROR = "extra.error";

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static String getError(Intent data) {
        return data.getStringExtra(EXTRA_ERROR);
    }

    public static class Builder {
        private final Activity activity;
        private String[] mimeTypes;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /** No crop screen here, the picked image comes back uncropped. */
        public Builder crop() {
            return this;
        }

        /** Compress to a size in KB: not done here, the app compresses its own copy on save. */
        public Builder compress(int maxSizeKb) {
            return this;
        }

        /** Largest width and height: not applied here, the picked image comes back as it is. */
        public Builder maxResultSize(int maxWidth, int maxHeight) {
            return this;
        }

        /** The gallery's mime types. */
        public Builder galleryMimeTypes(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        /** Opens the system picker; the result reaches onActivityResult for requestCode. */
        public void start(int requestCode) {
            // Only the system content picker opens here, limited to the gallery's mime types. The
            // library instead starts its own activity, which by default lets the user choose the
            // camera or the gallery.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
