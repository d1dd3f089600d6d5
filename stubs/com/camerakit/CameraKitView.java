// Stand-in for CameraKit (not served by any registry): the camera view of the scan screen.
// A camera is a device, so this is a plain View that sees whatever picture a test or the start
// example places before it:
//
//   CameraKitView.placeBeforeCamera(context, jpegBytes)   // what every capture returns from now on
//   CameraKitView.placeBeforeCamera(context, null)        // nothing before the camera any more
//
// The picture belongs to the Application of the context given, so each test starts with none.
// The camera opens in onStart and closes in onStop, starting and stopping its preview with it
// (the preview listener is told); captureImage hands the callback the placed JPEG bytes, on the
// calling thread, when the camera is open and a picture is there. Otherwise it captures nothing
// and tells the error listener why.
package com.camerakit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CameraKitView extends View {

    private static final String TAG = CameraKitView.class.getSimpleName();

    private static Context pictureOwner;
    private static byte[] picture;

    public static synchronized void placeBeforeCamera(Context context, byte[] jpeg) {
        pictureOwner = context.getApplicationContext();
        picture = jpeg;
    }

    private static synchronized byte[] pictureFor(Context context) {
        if (pictureOwner != context.getApplicationContext()) {
            return null;
        }
        return picture;
    }

    public interface CameraListener {
        void onOpened();

        void onClosed();
    }

    public interface PreviewListener {
        void onStart();

        void onStop();
    }

    public interface ErrorListener {
        void onError(CameraKitView view, Exception exception);
    }

    public interface ImageCallback {
        void onImage(CameraKitView view, byte[] jpeg);
    }

    private CameraListener cameraListener;
    private PreviewListener previewListener;
    private ErrorListener errorListener;
    private volatile boolean open;

    public CameraKitView(Context context) {
        super(context);
    }

    public CameraKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Lens and capture settings: the stand-in has one fixed view of the picture before it.
    public void setFacing(int facing) {
    }

    public void setFocus(int focus) {
    }

    public void setSensorPreset(int preset) {
    }

    public void setImageMegaPixels(float megaPixels) {
    }

    public PreviewListener getPreviewListener() {
        return previewListener;
    }

    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void onStart() {
        if (!open) {
            open = true;
            if (cameraListener != null) cameraListener.onOpened();
            if (previewListener != null) previewListener.onStart();
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        if (open) {
            open = false;
            if (previewListener != null) previewListener.onStop();
            if (cameraListener != null) cameraListener.onClosed();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void captureImage(ImageCallback callback) {
        byte[] jpeg = pictureFor(getContext());
        if (!open || jpeg == null) {
            String reason = open ? "Nothing before the camera" : "Camera is not open";
            Log.w(TAG, reason);
            if (errorListener != null) errorListener.onError(this, new IllegalStateException(reason));
            return;
        }
        callback.onImage(this, jpeg.clone());
    }
}
