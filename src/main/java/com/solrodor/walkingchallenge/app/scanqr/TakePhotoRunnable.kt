package com.solrodor.walkingchallenge.app.scanqr

import android.util.Log

/**
 * Captures one photo off the UI thread; PhotoCaptureCallback takes it from there. Without a camera
 * (text input mode, or after the screen is gone) fail is told so on the UI thread.
 */
internal class TakePhotoRunnable(val fragment: ScanQRActivityFragment, val fail: (String) -> Unit) : Runnable {
    override fun run() {
        val camera = fragment.cameraKitView
        if (camera == null) {
            Log.v(ScanQRActivityFragment.TAG, "No camera")
            fragment.activity?.runOnUiThread {
                fail("No camera")
            }
            return
        }
        camera.captureImage(PhotoCaptureCallback(this))
    }
}
