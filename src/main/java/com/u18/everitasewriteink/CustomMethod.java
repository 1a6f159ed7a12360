package com.u18.everitasewriteink;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Helpers for the pictures that the camera saves.
 */
public class CustomMethod {
    /**
     * Returns how many degrees clockwise the picture at path must turn to stand upright: 0, 90,
     * 180 or 270, from its EXIF orientation tag.
     */
    public int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w("CustomMethod", "Cannot read the orientation of " + path, e);
            return 0;
        }
    }
}
