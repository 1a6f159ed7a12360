/*
 * Wraps a SurfaceView in a FrameLayout and links it to one android.hardware.Camera. The preview
 * starts only once the camera is open and the surface exists, and whichever of start() and
 * surfaceCreated comes second starts it. The shared flag mSurfaceReady and the mCamera field carry
 * that state between the surface callbacks and the public methods. Listeners added with
 * addCallback hear of each open, close and JPEG picture.
 */
package com.u18.everitasewriteink.cameraview;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the live picture of the back camera and takes JPEG pictures with it.
 */
public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";
    private final SurfaceView mSurfaceView;
    private final List<Callback> mCallbacks = new ArrayList<>();
    private Camera mCamera;
    /**
     * True from surfaceCreated until surfaceDestroyed; start() reads it to show the preview at
     * once or leave it to surfaceCreated.
     */
    private boolean mSurfaceReady;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceReady = true;
                // If start() has not run yet, startPreview returns early, and start() shows the
                // preview later.
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceReady = false;
                if (mCamera != null) {
                    // Only the preview stops; the camera stays open, and the next surfaceCreated
                    // attaches the new holder.
                    mCamera.stopPreview();
                }
            }
        });
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    /**
     * Opens the camera and shows its preview as soon as the surface exists.
     */
    public void start() {
        // A second start() while open does nothing and fires no onCameraOpened.
        if (mCamera != null) {
            return;
        }
        // With no argument, Camera.open() opens the first back-facing camera.
        mCamera = Camera.open();
        if (mSurfaceReady) {
            startPreview();
        }
        for (Callback callback : mCallbacks) {
            callback.onCameraOpened(this);
        }
    }

    /**
     * Releases the camera so that other apps can use it.
     */
    public void stop() {
        if (mCamera == null) {
            return;
        }
        // Clearing mCamera after release lets start() open it again, and takePicture and
        // startPreview then return early.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        for (Callback callback : mCallbacks) {
            callback.onCameraClosed(this);
        }
    }

    public void takePicture() {
        if (mCamera == null) {
            return;
        }
        // Only the JPEG callback is given; there is no shutter or raw callback.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Every listener gets the same byte array, and all run before the preview
                // restarts.
                for (Callback callback : mCallbacks) {
                    callback.onPictureTaken(CameraView.this, data);
                }
                // The preview stops once a picture is taken.
                camera.startPreview();
            }
        });
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            // The display must be set before startPreview; on IOException the preview stays dark
            // and only a warning is logged.
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "Cannot show the preview", e);
        }
    }

    public interface Callback {
        void onCameraOpened(CameraView cameraView);

        void onCameraClosed(CameraView cameraView);

        void onPictureTaken(CameraView cameraView, byte[] data);
    }
}
