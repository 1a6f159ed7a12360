/*
 * Turns a photo file into a cropped JPEG. onCreate reads the photo's size and EXIF turn from its
 * path, then decodes it upright at full size with ScalingUtilities and hands it to PoligonView.
 * The view keeps four handles in the bitmap's own pixel coordinates and maps touches through the
 * same fit-and-centre transform it draws with. crop() cuts the handles' bounding box out of the
 * view's bitmap and writes it next to the photo.
 */
package com.u18.everitasewriteink.javaa.second;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.u18.everitasewriteink.CustomMethod;
import com.u18.everitasewriteink.R;
import com.u18.everitasewriteink.cameraview.demo.ScalingUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows the photo whose Uri comes in "KEY_RECEIPT_PATH" with four corner handles. Crop saves the
 * part inside the handles' bounding box as a new JPEG and returns its path in "MyretPath"; back
 * returns RESULT_CANCELED.
 */
public class ActivityCropNewPoligon extends Activity {
    private static final String TAG = "ActivityCropNewPoligon";
    private PoligonView mPoligonView;
    /**
     * Path of the incoming file Uri; it is read for the size and EXIF, and its folder receives the
     * crop.
     */
    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_new_poligon);
        mPoligonView = (PoligonView) findViewById(R.id.cropView);
        Uri uri = getIntent().getParcelableExtra("KEY_RECEIPT_PATH");
        // The bounds and orientation come from this path, while the pixels are decoded from the
        // Uri through the content resolver.
        mPath = uri.getPath();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, options);
            // A bound of the photo's longer side keeps every pixel, turned upright.
            int side = Math.max(options.outWidth, options.outHeight);
            mPoligonView.setBitmap(new ScalingUtilities().decodeResourceFromURI(side, side,
                    ScalingUtilities.ScalingLogic.FIT, this, uri, new CustomMethod().getExifOrientation(mPath)));
        } catch (IOException e) {
            Log.w(TAG, "Cannot show " + mPath, e);
            // No result is set, so the caller receives RESULT_CANCELED.
            finish();
            return;
        }
        findViewById(R.id.btnCrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    private void crop() {
        Rect box = mPoligonView.getBoundingBox();
        // The box is empty when all handles share one x or one y; then nothing is written and the
        // screen stays open.
        if (box.isEmpty()) {
            return;
        }
        // Handles are clamped to the bitmap, so the box always lies inside it.
        Bitmap cropped = Bitmap.createBitmap(mPoligonView.mBitmap, box.left, box.top, box.width(), box.height());
        // The name carries the current time in milliseconds, so each crop gets a new file in the
        // photo's folder.
        File file = new File(new File(mPath).getParentFile(), "crop" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream os = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
        } catch (IOException e) {
            Log.w(TAG, "Cannot write to " + file, e);
            // On a write failure the screen stays open and no result is set.
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("MyretPath", file.getAbsolutePath()));
        finish();
    }

    /**
     * Draws the photo fitted to the view and the polygon of the four handles; a drag moves the
     * handle nearest to where it starts. The handles keep the photo's own pixel coordinates.
     */
    public static class PoligonView extends View {
        /**
         * Given in screen pixels; onDraw divides it by the scale so handles look the same size at
         * any zoom.
         */
        private static final float HANDLE_RADIUS = 24;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Starts as top-left, top-right, bottom-right, bottom-left; onDraw joins each corner to
         * the next and the last to the first.
         */
        private final PointF[] mCorners = new PointF[4];
        private Bitmap mBitmap;
        /**
         * Refers to one of the mCorners objects itself, so set() moves that corner in place.
         */
        private PointF mDragged;

        public PoligonView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setColor(Color.GREEN);
            mPaint.setStrokeWidth(4);
        }

        void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            // New handles frame the whole bitmap, so Crop before any drag saves the full picture.
            mCorners[0] = new PointF(0, 0);
            mCorners[1] = new PointF(bitmap.getWidth(), 0);
            mCorners[2] = new PointF(bitmap.getWidth(), bitmap.getHeight());
            mCorners[3] = new PointF(0, bitmap.getHeight());
            invalidate();
        }

        /**
         * Fit factor: a 200x100 bitmap in a 400x400 view gives min(2, 4) = 2, drawn 400x200.
         */
        private float scale() {
            return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap == null) {
                return;
            }
            float scale = scale();
            // The offset centres the picture (100 px top and bottom in that example), and after
            // the scale the canvas draws in bitmap pixels.
            canvas.translate((getWidth() - mBitmap.getWidth() * scale) / 2, (getHeight() - mBitmap.getHeight() * scale) / 2);
            canvas.scale(scale, scale);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            for (int i = 0; i < mCorners.length; i++) {
                PointF next = mCorners[(i + 1) % mCorners.length];
                canvas.drawLine(mCorners[i].x, mCorners[i].y, next.x, next.y, mPaint);
                canvas.drawCircle(mCorners[i].x, mCorners[i].y, HANDLE_RADIUS / scale, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mBitmap == null) {
                return false;
            }
            float scale = scale();
            // This inverts the onDraw transform; in the example, a touch at (200, 300) gives
            // bitmap point (100, 100).
            float x = (event.getX() - (getWidth() - mBitmap.getWidth() * scale) / 2) / scale;
            float y = (event.getY() - (getHeight() - mBitmap.getHeight() * scale) / 2) / scale;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Any down event picks a handle, with no distance limit; the strict comparison
                    // keeps the earlier corner on a tie.
                    mDragged = mCorners[0];
                    for (PointF corner : mCorners) {
                        if (Math.hypot(corner.x - x, corner.y - y) < Math.hypot(mDragged.x - x, mDragged.y - y)) {
                            mDragged = corner;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDragged != null) {
                        // Keeps the handle within [0, width] x [0, height] of the bitmap.
                        mDragged.set(Math.max(0, Math.min(x, mBitmap.getWidth())), Math.max(0, Math.min(y, mBitmap.getHeight())));
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mDragged = null;
                    break;
            }
            // Returning true for every action keeps the rest of the gesture coming to this view.
            return true;
        }

        Rect getBoundingBox() {
            // The seeds are the far edges, so the min and max over the in-bounds corners give the
            // exact box, rounded to whole pixels.
            float left = mBitmap.getWidth(), top = mBitmap.getHeight(), right = 0, bottom = 0;
            for (PointF corner : mCorners) {
                left = Math.min(left, corner.x);
                top = Math.min(top, corner.y);
                right = Math.max(right, corner.x);
                bottom = Math.max(bottom, corner.y);
            }
            return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        }
    }
}
