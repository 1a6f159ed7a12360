/*
 * Captures a photo of an answer sheet, sends it to a crop screen, shows the cropped result as a
 * scaled preview and uploads that preview as a Base64 JPEG inside a JSON POST. The capture button
 * triggers CameraView, whose callback writes the JPEG bytes to a timestamped file on a background
 * HandlerThread and then calls displayImage, which starts the crop activity with request code
 * 123456. onActivityResult decodes the cropped file, or the original capture when cropping does
 * not return RESULT_OK, into imgDisplay and swaps the camera layout for the preview layout. The
 * upload button renders mainCameraView into a bitmap, encodes it into encodedBase64 and calls
 * uploadImage, which runs UploadImageTask; its onPostExecute shows a confirmation dialog or a
 * toast. imageLoc is written on the background thread and read on the UI thread, and mUploadTask
 * allows only one upload at a time.
 */
package com.u18.everitasewriteink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.u18.everitasewriteink.cameraview.CameraView;
import com.u18.everitasewriteink.cameraview.demo.ScalingUtilities;
import com.u18.everitasewriteink.javaa.second.ActivityCropNewPoligon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NativeUploadAnswerImageWithoutLogin extends Activity {
    private static final String TAG = "MainActivityCam";
    /**
     * Divisor for the preview bound computed in onCreate; at 1 the bound equals the shorter screen
     * side.
     */
    public static final int SCREEN_RESOLUTION_SCALE=1;
    /**
     * Created lazily by getBackgroundHandler on the first picture. onDestroy quits its looper and
     * sets it to null, so a later call would start a new thread.
     */
    private Handler mBackgroundHandler;

    private View mProgressView;
    /**
     * Non-null only while an upload runs; uploadImage returns early when it is set, and
     * onPostExecute and onCancelled clear it.
     */
    private UploadImageTask mUploadTask = null;
    /**
     * Sent as "uniquekey" in the upload body. It comes from the launching intent, so it becomes
     * null when that extra is absent.
     */
    String uniquekey = "";
    String mUrlUploadAnsIMG = "https://upload-api.example/student_upload_answer_image_android";
    ImageButton btnCapture, btnUpload, btnRetake;
    /**
     * Set by the upload click just before uploadImage, then read by doInBackground on the worker
     * thread.
     */
    String encodedBase64;
    int Width = 0, Height = 0;
    /**
     * Largest width and height handed to decodeResourceFromURI when building the preview bitmap.
     */
    int dimension;
    LinearLayout ImgDisplayLayout;
    LinearLayout CameraVewLayout;
    ImageView imgDisplay;
    /**
     * Full path of the last saved capture, built on the background thread; onActivityResult falls
     * back to it when cropping returns no result.
     */
    String imageLoc;
    LinearLayout mainCameraView;
    Bitmap myBitmap;
    PowerManager.WakeLock wakeLock;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_upload_answer_no_login);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock has no timeout, so the screen stays on while the activity is in front.
        // onPause releases it and onResume takes it again.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:Examination");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        getDimensionnew();
        uniquekey = getIntent().getStringExtra("uniquekey");
        // With a 1080 by 1920 screen this gives 1080, and dividing by SCREEN_RESOLUTION_SCALE of 1
        // keeps 1080.
        dimension = getDimension();
        dimension = dimension / SCREEN_RESOLUTION_SCALE;

        // The callback is attached here, before onResume calls start, so every picture taken
        // reaches onPictureTaken.
        mCameraView = (CameraView) findViewById(R.id.camera);
        if (mCameraView != null) {
            mCameraView.addCallback(mCallback);
        }
        btnCapture = (ImageButton) findViewById(R.id.btnCaptureimage);
        btnUpload = (ImageButton) findViewById(R.id.btnUploadImage);
        btnRetake = (ImageButton) findViewById(R.id.btnRetakePhoto);
        buttonEffect(btnCapture);
        buttonEffect(btnUpload);
        buttonEffect(btnRetake);

        CameraVewLayout = (LinearLayout) findViewById(R.id.ansCamViewLayout);
        ImgDisplayLayout = (LinearLayout) findViewById(R.id.ansImageDisplayLayout);
        // The screen opens in camera mode; the preview layout stays hidden until onActivityResult
        // shows it.
        ImgDisplayLayout.setVisibility(View.GONE);
        mainCameraView = (LinearLayout) findViewById(R.id.myCamView);
        imgDisplay = (ImageView) findViewById(R.id.imgDisplay);
        btnCapture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCameraView != null) {
                    // The picture comes back asynchronously through mCallback.onPictureTaken, not
                    // as a return value.
                    mCameraView.takePicture();
                }
            }
        });

        btnRetake.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the visibility changes; the old preview bitmap stays in imgDisplay until
                // the next result replaces it.
                ImgDisplayLayout.setVisibility(View.GONE);
                CameraVewLayout.setVisibility(View.VISIBLE);

            }

        });

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showProgress(true);
                // The drawing cache renders what mainCameraView currently shows into a bitmap, so
                // the upload is the on-screen content, not the file saved at imageLoc.
                mainCameraView.setDrawingCacheEnabled(true);
                Bitmap bitmap = mainCameraView.getDrawingCache();
                try {
                    // The copy keeps its own pixels, so it stays usable after the cache is turned
                    // off at the end of this handler.
                    bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                } catch (Exception e) {
                    System.gc();// try to force the bytes from the imgData to
                    // recycle
                    ScalingUtilities util = new ScalingUtilities();
                    // If copying throws, the bitmap is rescaled at its own width and height with
                    // FIT and then copied as mutable.
                    bitmap = util.createScaledBitmap(bitmap,
                            bitmap.getWidth(), bitmap.getHeight(),
                            ScalingUtilities.ScalingLogic.FIT);
                    bitmap = bitmap.copy(bitmap.getConfig(), true);
                    System.gc();// try to force the bytes from the imgData to
                    // recycle
                }
                try {
                    myBitmap = bitmap;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 90; Base64.DEFAULT breaks the text into lines, and that text
                    // is what doInBackground puts in "base64image".
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    byte[] byteArray = stream.toByteArray();
                    encodedBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    uploadImage();
                } catch (Exception e) {
                    // Any failure while encoding hides the overlay again, so the screen is not
                    // left blocked and no upload starts.
                    showProgress(false);
                }

                // Turning the cache off means the next click renders the view afresh instead of
                // reusing an old snapshot.
                mainCameraView.setDrawingCacheEnabled(false);
            }
        });
        mProgressView = findViewById(R.id.login_progress);
        // Swallow clicks so the views below the progress overlay stay inactive
        mProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

    }
    private CameraView mCameraView;
    /**
     * Camera events; only onPictureTaken acts, the others just log.
     */
    private CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d(TAG, "onCameraOpened");
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d(TAG, "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            Log.d(TAG, "onPictureTaken " + data.length);
            Toast.makeText(cameraView.getContext(), R.string.picture_taken, Toast.LENGTH_SHORT)
                    .show();
            // Saving runs on the single background thread, so posted saves run one after another
            // in the order the pictures arrived.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A fixed directory under external storage, created on first use; each capture
                    // gets its own file named from the current milliseconds.
                    File file = new File(Environment.getExternalStorageDirectory()
                            + "/CameraTest");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    long timeStamp = System.currentTimeMillis();
                    String timestampphotosave = "picture" + timeStamp + ".jpg";
                    File fileNew = new File(file, timestampphotosave);
                    // Same path as fileNew, kept as a string for displayImage and for the fallback
                    // in onActivityResult.
                    imageLoc = file + "/" + timestampphotosave;
                    System.gc();
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(fileNew);
                        os.write(data);
                        os.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot write to " + fileNew, e);
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                // Ignore
                            }
                        }
                        // Called in finally, so the crop screen opens even when the write failed.
                        displayImage(imageLoc);
                    }
                }
            });
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (mCameraView != null) {
            mCameraView.start();
        }
    }

    @Override
    protected void onPause() {
        // The camera is stopped and the wake lock released before the superclass pause runs.
        mCameraView.stop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
        // Ends the save thread. On API 18 and up quitSafely lets saves already queued finish
        // first, while quit on older versions drops pending messages.
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    /**
     * Returns one shared handler and creates its HandlerThread only on the first call.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    /**
     * Called from the background save thread, so it moves to the UI thread before starting the
     * crop activity. It passes a file Uri under "KEY_RECEIPT_PATH", and the request code 123456 is
     * the one onActivityResult checks.
     */
    public void displayImage(final String str) {
        runOnUiThread(new Runnable() {
            public void run() {
                    Uri myUri = Uri.fromFile(new File(str));
                    Intent myIntent = new Intent(NativeUploadAnswerImageWithoutLogin.this, ActivityCropNewPoligon.class);
                    myIntent.putExtra("KEY_RECEIPT_PATH", myUri);
                    startActivityForResult(myIntent, 123456);
                }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImgDisplayLayout.setVisibility(View.VISIBLE);
        CameraVewLayout.setVisibility(View.GONE);
        if (requestCode == 123456 && resultCode == Activity.RESULT_OK) {
            final String returnedPathStr = data.getStringExtra("MyretPath");
            try {
                ScalingUtilities util = new ScalingUtilities();
                Bitmap b = util.decodeResourceFromURI(dimension,
                        dimension, ScalingUtilities.ScalingLogic.FIT, this,
                        Uri.fromFile(new File(returnedPathStr)), new CustomMethod().getExifOrientation(returnedPathStr));
                imgDisplay.setImageBitmap(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final String returnedPathStr = imageLoc;
            try {
                ScalingUtilities util = new ScalingUtilities();
                Bitmap b = util.decodeResourceFromURI(dimension,
                        dimension, ScalingUtilities.ScalingLogic.FIT, this,
                        Uri.fromFile(new File(returnedPathStr)), new CustomMethod().getExifOrientation(returnedPathStr));
                imgDisplay.setImageBitmap(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @SuppressLint("NewApi")
    public class UploadImageTask extends AsyncTask<Void, Void, Boolean> {
        String my_message = "";
        HttpURLConnection urlConnection;

        UploadImageTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            StringBuilder total = new StringBuilder();
            try {

                // Create URL
                JSONObject regReq = new JSONObject();
                // Request body: a fixed client tag, the key from the intent and the encoded image.
                regReq.put("client", "dbu");
                regReq.put("uniquekey", uniquekey);
                regReq.put("base64image", encodedBase64);

                URL myurl = new URL(mUrlUploadAnsIMG);
                urlConnection = (HttpURLConnection) myurl.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // getBytes counts bytes in the default charset while writeBytes writes one byte
                // per char, so the two agree for ASCII content such as the Base64 text.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(regReq.toString().getBytes().length));
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // Connecting has 5 seconds; each wait for the server's answer has 30 seconds.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setInstanceFollowRedirects(true);

                //Write data
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.writeBytes(regReq.toString());
                os.flush();
                os.close();

                //Read data
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                // Lines are joined without separators, which the JSON parser below does not need.
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                    Log.e("registration save vluss","==="+total + " #####-END-#####");
                }
                JSONObject responJsonObject = new JSONObject(total.toString());
                // "success" is read as a string and parsed, so only "true" in any case counts; a
                // JSON true also reads as "true". A missing key throws and the catch returns
                // false.
                boolean res = Boolean.parseBoolean(responJsonObject.getString("success"));
                if (res) {
                    try {
                        // "message" is optional; when it is absent my_message stays empty and
                        // onPostExecute uses its default text.
                        my_message = responJsonObject.getString("message");
                    } catch (Exception e) {
                    }
                    return true;
                } else {
                    //Error Message from server
                    try {
                        my_message = responJsonObject.getString("message");
                    } catch (Exception e) {
                    }
                    return false;// Error
                }

            }catch (Exception e){
                // Network errors, HTTP error statuses that make getInputStream throw, and JSON
                // errors all end here with my_message empty, so onPostExecute shows the generic
                // upload error toast.
                e.printStackTrace();
                try {
                    Toast.makeText(getApplicationContext(), "Something Went wrong!.Please try again", Toast.LENGTH_LONG).show();
                }catch (Exception e2){}
                return false;// Checking failed
            }
            finally {
                urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field lets uploadImage start the next upload.
            mUploadTask = null;
            showProgress(false);
            // On success the dialog shows the server's message, or a default text when the server
            // sent none.
            if (success) {
                try {
                    if (!"".equals(my_message)) {
                        dialogUploadImageConfirm(my_message);
                    } else {
                        dialogUploadImageConfirm("Image Successfully Uploaded");
                    }
                }catch (Exception e){}
            } else {
                if (!"".equals(my_message)) {
                    Toast.makeText(getApplicationContext(), my_message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Upload Error: Please check your unique key or internet connection", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also clears the guard and hides the overlay, so a new upload can
            // start.
            mUploadTask = null;
            showProgress(false);
        }
    }

    /**
     * Shows or hides the progress overlay.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set before the fade so a fade-in can be seen, and again when the
            // animation ends so a fade-out finishes as GONE.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint("NewApi")
    private void uploadImage() {
        // Ignores repeated clicks while a task is running; mUploadTask is cleared only when that
        // task finishes or is cancelled.
        if (mUploadTask != null) {
            return;
        }

        // Show a progress spinner, and kick off a background task to
        // perform the upload.
        showProgress(true);
        mUploadTask = new UploadImageTask();
        mUploadTask.execute((Void) null);
    }
    /**
     * Full-screen confirmation that cannot be closed by Back or by touching outside. Cancel closes
     * the dialog and finishes the activity; OK clears the preview and returns to camera mode for
     * the next answer.
     */
    private void dialogUploadImageConfirm(String msg) {
        final Dialog audDialog = new Dialog(NativeUploadAnswerImageWithoutLogin.this);
        audDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        audDialog.getWindow().setGravity(Gravity.CENTER);
        audDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        audDialog.setContentView(R.layout.dialog_image_upload_confirmation);
        audDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        audDialog.setCanceledOnTouchOutside(false);
        audDialog.setCancelable(false);

        audDialog.show();
        TextView msgTxt = (TextView) audDialog.findViewById(R.id.imgConfirmMsg);
        msgTxt.setText(msg);
        Button btnOkTxt = (Button) audDialog.findViewById(R.id.btnAddTxtOk);
        Button btnCancelTxt = (Button) audDialog.findViewById(R.id.btnAddTxtCancel);
        btnCancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audDialog.dismiss();
                finish();
            }
        });
        btnOkTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgDisplay.setImageBitmap(null);
                imgDisplay.setImageDrawable(null);
                ImgDisplayLayout.setVisibility(View.GONE);
                CameraVewLayout.setVisibility(View.VISIBLE);
                audDialog.dismiss();
            }
        });
    }
    /**
     * Returns the shorter side of the default display's metrics, for example 1080 for a 1080 by
     * 1920 screen, so a square bound of that size fits either orientation.
     */
    private int getDimension() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dm = metrics.heightPixels;
        int dmw = metrics.widthPixels;

        if (dmw <= dm) {
            return dmw;
        }
        return dm;
    }


    /**
     * Tints the button's background while it is pressed and clears the tint when it is released.
     * Returning false leaves the event unconsumed, so the button's click listener still fires.
     */
    public static void buttonEffect(final View button) {
        try {
            button.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            v.getBackground().setColorFilter(0xe0f47521,
                                    PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }
                    return false;
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Uses the real display size, system bars included, and halves both sides together so the
     * aspect ratio is kept. For example, 1080 by 1920 gives 2,073,600 pixels, above 1,048,576, so
     * one pass makes it 540 by 960, or 518,400 pixels, and the loop stops.
     */
    public void getDimensionnew() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        int width = point.x;
        int height = point.y;
        // Halve both sides until the area is at most 1024 * 1024 pixels
        while ((width * height) > 1048576) {
            width >>= 1;
            height >>= 1;
        }
        this.Width = width;
        this.Height = height;
    }
}
