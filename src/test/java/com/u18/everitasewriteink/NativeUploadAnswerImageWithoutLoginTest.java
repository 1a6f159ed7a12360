package com.u18.everitasewriteink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.u18.everitasewriteink.javaa.second.ActivityCropNewPoligon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import stubs.ShadowLensCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLensCamera.class)
public class NativeUploadAnswerImageWithoutLoginTest {
    ActivityController<NativeUploadAnswerImageWithoutLogin> controller;
    NativeUploadAnswerImageWithoutLogin activity;

    @Before
    public void openScreen() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ShadowLensCamera.inFrontOfLens = jpeg.toByteArray();
        controller = Robolectric.buildActivity(NativeUploadAnswerImageWithoutLogin.class,
                new Intent().putExtra("uniquekey", "KEY1")).setup();
        activity = controller.get();
    }

    /** Takes a picture and returns the intent that asks for the crop screen. */
    Intent capture() throws InterruptedException {
        activity.findViewById(R.id.btnCaptureimage).performClick();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                assertEquals(123456, started.requestCode);
                return started.intent;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the crop screen was not started");
    }

    /** Runs the crop screen on the capture, drags both left handles to the middle and crops. */
    Intent crop(Intent cropRequest) {
        ActivityCropNewPoligon crop = Robolectric.buildActivity(ActivityCropNewPoligon.class, cropRequest).setup().get();
        View poligon = crop.findViewById(R.id.cropView);
        float middle = poligon.getWidth() / 2f;
        for (float y : new float[] {0, poligon.getHeight()}) {
            poligon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
            poligon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, middle, y, 0));
            poligon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, y, 0));
        }
        crop.findViewById(R.id.btnCrop).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return shadowOf(crop).getResultIntent();
    }

    Bitmap preview() {
        return ((BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.imgDisplay)).getDrawable()).getBitmap();
    }

    void assertCameraShown(boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.ansCamViewLayout).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.ansImageDisplayLayout).getVisibility());
    }

    int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivityCam")) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void opensWithCameraAndWakeLock() {
        assertCameraShown(true);
        assertEquals(1, logged("onCameraOpened"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("KEY1", activity.uniquekey);
    }

    @Test
    public void captureSavesTheJpegAndAsksForTheCropScreen() throws Exception {
        Intent cropRequest = capture();
        assertEquals("Picture taken", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityCropNewPoligon.class.getName(), cropRequest.getComponent().getClassName());
        File photo = new File(((Uri) cropRequest.getParcelableExtra("KEY_RECEIPT_PATH")).getPath());
        assertEquals("CameraTest", photo.getParentFile().getName());
        assertTrue(photo.getName().matches("picture\\d+\\.jpg"));
        assertArrayEquals(ShadowLensCamera.inFrontOfLens, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void cropSavesTheHandlesBoxAndBackCancels() throws Exception {
        Intent cropRequest = capture();
        Bitmap cropped = BitmapFactory.decodeFile(crop(cropRequest).getStringExtra("MyretPath"));
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());

        ActivityCropNewPoligon back = Robolectric.buildActivity(ActivityCropNewPoligon.class, cropRequest).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void previewShowsTheCropFittedToTheScreen() throws Exception {
        Intent cropRequest = capture();
        shadowOf(activity).receiveResult(cropRequest, Activity.RESULT_OK, crop(cropRequest));
        assertCameraShown(false);
        assertEquals(activity.dimension, preview().getWidth());
        assertEquals(activity.dimension, preview().getHeight());
    }

    @Test
    public void cancelledCropPreviewsTheCaptureTurnedByItsExif() throws Exception {
        Intent cropRequest = capture();
        ExifInterface exif = new ExifInterface(((Uri) cropRequest.getParcelableExtra("KEY_RECEIPT_PATH")).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(cropRequest, Activity.RESULT_CANCELED, null);
        assertCameraShown(false);
        assertEquals(activity.dimension / 2, preview().getWidth());
        assertEquals(activity.dimension, preview().getHeight());
    }

    @Test
    public void retakeReturnsToTheCamera() throws Exception {
        shadowOf(activity).receiveResult(capture(), Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.btnRetakePhoto).performClick();
        assertCameraShown(true);
    }

    @Test
    public void lifecycleClosesAndReopensTheCameraAndReleasesAtTheEnd() throws Exception {
        java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        capture();
        controller.pause();
        assertEquals(1, logged("onCameraClosed"));
        controller.resume();
        assertEquals(2, logged("onCameraOpened"));
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("background") && !earlier.contains(thread)) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void pressTintsTheButtonUntilRelease() {
        View retake = activity.findViewById(R.id.btnRetakePhoto);
        retake.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(retake.getBackground().getColorFilter());
        retake.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(retake.getBackground().getColorFilter());
    }
}
