// Stand-in for the edmodo Android-Image-Cropper library (not served): the result side the app
// reads in onActivityResult. The crop screen is not rebuilt and nothing in the app starts it; a
// crop result is read from the result Intent: the image's Uri as its data, an error as EXTRA_ERROR.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.net.Uri;

public class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    public static ActivityResult getActivityResult(Intent data) {
        return new ActivityResult(data);
    }

    public static class ActivityResult {
        private final Intent data;

        ActivityResult(Intent data) {
            this.data = data;
        }

        /** The cropped image's Uri. */
        public Uri getUri() {
            return data.getData();
        }

        /** The crop's error. */
        public Exception getError() {
            return (Exception) data.getSerializableExtra(EXTRA_ERROR);
        }
    }
}
