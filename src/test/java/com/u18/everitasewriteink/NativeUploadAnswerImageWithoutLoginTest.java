/*
 * Robolectric tests for the answer-upload screen, with the camera replaced by ShadowLensCamera so
 * every picture is a copy of a 200x100 JPEG. The helpers capture, crop and upload drive the flow
 * in order: take a picture, run or cancel the crop screen, then send the preview to a loopback
 * UploadServer. waitFor bridges the asynchronous steps by idling the main looper. The assertions
 * read visibility, the log tag "MainActivityCam", the wake lock, files on disk, toasts and the
 * confirmation dialog.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import com.u18.everitasewriteink.javaa.second.ActivityCropNewPoligon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.ShadowLensCamera;
import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLensCamera.class)
public class NativeUploadAnswerImageWithoutLoginTest {
    /**
     * Drives the screen's lifecycle; the tests also read and set the activity's fields dimension
     * and mUrlUploadAnsIMG.
     */
    ActivityController<NativeUploadAnswerImageWithoutLogin> controller;
    NativeUploadAnswerImageWithoutLogin activity;

    @Before
    public void openScreen() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // This 200x100 picture is the source of every size below; for example, a crop of its right
        // half is 100x100.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ShadowLensCamera.inFrontOfLens = jpeg.toByteArray();
        controller = Robolectric.buildActivity(NativeUploadAnswerImageWithoutLogin.class,
                new Intent().putExtra("uniquekey", "KEY1")).setup();
        activity = controller.get();
    }

    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper so posted work
        // runs; the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Takes a picture and returns the intent that asks for the crop screen. */
    Intent capture() throws InterruptedException {
        activity.findViewById(R.id.btnCaptureimage).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The screen must ask for the crop with request code 123456.
        assertEquals(123456, started.requestCode);
        return started.intent;
    }

    /** Previews a fresh capture and clicks upload twice, then waits for the server's answer. */
    void upload(String url) throws InterruptedException {
        // A cancelled crop makes the screen preview the uncropped capture, which is what gets
        // uploaded.
        shadowOf(activity).receiveResult(capture(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.mUrlUploadAnsIMG = url;
        View upload = activity.findViewById(R.id.btnUploadImage);
        View progress = activity.findViewById(R.id.login_progress);
        upload.performClick();
        // The second click checks that a busy upload is not sent twice; the upload test finds no
        // 2.jpg after the first round.
        upload.performClick();
        // Progress shows at once and hides when the server's answer has been handled.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    /** Runs the crop screen on the capture, drags both left handles to the middle and crops. */
    Intent crop(Intent cropRequest) {
        ActivityCropNewPoligon crop = Robolectric.buildActivity(ActivityCropNewPoligon.class, cropRequest).setup().get();
        View poligon = crop.findViewById(R.id.cropView);
        // The picture is centred, so the view's middle column maps to bitmap x = 100 whatever the
        // scale. Rows 0 and height map to or beyond the top and bottom edges and are clamped to 0
        // and 100. Each down picks the nearer left corner, and each move sets it to (100, 0) or
        // (100, 100).
        float middle = poligon.getWidth() / 2f;
        for (float y : new float[] {0, poligon.getHeight()}) {
            poligon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
            poligon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, middle, y, 0));
            poligon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, y, 0));
        }
        crop.findViewById(R.id.btnCrop).performClick();
        // Crop writes the file and finishes within the click itself.
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return shadowOf(crop).getResultIntent();
    }

    Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgDisplay)).getDrawable()).getBitmap();
    }

    String confirmation() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.imgConfirmMsg)).getText().toString();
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
        // The box runs from x 100 to 200 over the full height 100.
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());

        // A fresh crop screen on the same request; back finishes it with no result set.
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
        // The 100x100 crop must be scaled to a square of dimension pixels.
        assertEquals(activity.dimension, preview().getWidth());
        assertEquals(activity.dimension, preview().getHeight());
    }

    @Test
    public void cancelledCropPreviewsTheCaptureTurnedByItsExif() throws Exception {
        Intent cropRequest = capture();
        ExifInterface exif = new ExifInterface(((Uri) cropRequest.getParcelableExtra("KEY_RECEIPT_PATH")).getPath());
        // Marks the saved capture as turned 90°, so the 200x100 picture stands as 100x200 and fits
        // the dimension square as half its width.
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
        // Threads that exist before the test are skipped, so only "background" threads started by
        // this screen must end within 5 s after destroy.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        capture();
        controller.pause();
        // Pausing closes the camera; resuming opens it again, making two opens with the one from
        // setup.
        assertEquals(1, logged("onCameraClosed"));
        controller.resume();
        assertEquals(2, logged("onCameraOpened"));
        controller.pause().stop().destroy();
        // By the end of destroy the wake lock must be released.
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
        // (1, 1) lies inside the button; down must tint its background and up must clear the tint.
        retake.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(retake.getBackground().getColorFilter());
        retake.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(retake.getBackground().getColorFilter());
    }

    @Test
    public void uploadStoresThePreviewAndConfirms() throws Exception {
        Path dir = Files.createTempDirectory("uploads");
        // Port 0 lets the system pick a free port, which url() reports; only KEY1 is accepted.
        UploadServer server = new UploadServer(0, dir.toFile(), "KEY1");
        try {
            upload(server.url());
            byte[] stored = Files.readAllBytes(dir.resolve("KEY1/1.jpg"));
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals((byte) 0xFF, stored[0]);
            assertEquals((byte) 0xD8, stored[1]);
            assertFalse(Files.exists(dir.resolve("KEY1/2.jpg")));
            assertEquals("Answer image 1 received for KEY1", confirmation());
            // OK must clear the preview and return to the camera for the next answer.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnAddTxtOk).performClick();
            assertCameraShown(true);
            assertNull(((ImageView) activity.findViewById(R.id.imgDisplay)).getDrawable());

            upload(server.url());
            // The server numbers this file 2 because 1.jpg already exists.
            assertEquals("Answer image 2 received for KEY1", confirmation());
            ShadowDialog.getLatestDialog().findViewById(R.id.btnAddTxtCancel).performClick();
            // Cancel must close the screen.
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadErrorsShowAToast() throws Exception {
        // Started with key OTHER, so the server rejects KEY1, and its message must appear as the
        // toast.
        UploadServer server = new UploadServer(0, Files.createTempDirectory("uploads").toFile(), "OTHER");
        upload(server.url());
        assertEquals("Unknown unique key: KEY1", ShadowToast.getTextOfLatestToast());
        // With the server stopped the request cannot connect, so the screen shows its own error
        // toast; neither failure opens a dialog.
        server.stop();
        upload(server.url());
        assertEquals("Upload Error: Please check your unique key or internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
