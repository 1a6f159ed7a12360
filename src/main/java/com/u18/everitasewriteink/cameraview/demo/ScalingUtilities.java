package com.u18.everitasewriteink.cameraview.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes and scales pictures so that they fit a bound without using more memory than needed.
 */
public class ScalingUtilities {
    public enum ScalingLogic {
        /** The whole picture fits inside the bound, keeping its aspect ratio. */
        FIT
    }

    /**
     * Scales src so that it fits inside dstWidth x dstHeight, keeping its aspect ratio.
     */
    public Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float srcAspect = (float) src.getWidth() / src.getHeight();
        int width = dstWidth;
        int height = dstHeight;
        if (srcAspect > (float) dstWidth / dstHeight) {
            height = Math.round(dstWidth / srcAspect);
        } else {
            width = Math.round(dstHeight * srcAspect);
        }
        return Bitmap.createScaledBitmap(src, Math.max(width, 1), Math.max(height, 1), true);
    }

    /**
     * Decodes the picture at uri, turned clockwise by orientationDegrees, scaled to fit inside
     * dstWidth x dstHeight. The decoder skips pixels where the picture is far larger than the bound.
     */
    public Bitmap decodeResourceFromURI(int dstWidth, int dstHeight, ScalingLogic scalingLogic,
                                        Context context, Uri uri, int orientationDegrees) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        boolean turned = orientationDegrees % 180 != 0;
        int srcWidth = turned ? options.outHeight : options.outWidth;
        int srcHeight = turned ? options.outWidth : options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (srcWidth / (options.inSampleSize * 2) >= dstWidth
                || srcHeight / (options.inSampleSize * 2) >= dstHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        if (orientationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientationDegrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return createScaledBitmap(bitmap, dstWidth, dstHeight, scalingLogic);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
