package stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device: a Robolectric shadow of android.hardware.Camera whose
 * takePicture hands the JPEG that stands in front of the lens to the JPEG callback (Robolectric's
 * own shadow hands an empty array). Tests name it in @Config(shadows = ShadowLensCamera.class).
 */
@Implements(Camera.class)
public class ShadowLensCamera extends ShadowCamera {
    /** The JPEG that the next picture returns; set by the test or run. */
    public static byte[] inFrontOfLens = new byte[0];

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(inFrontOfLens.clone(), camera);
        }
    }
}
