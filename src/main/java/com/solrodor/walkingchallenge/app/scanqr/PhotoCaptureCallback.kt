/*
 * Turns one captured photo into a scan result. It decodes the image bytes into a bitmap, hands the
 * bitmap to the fragment's QR detector, and passes any decoded text to qrCodeProcessed on the UI
 * thread. The progress bar moves to 25, then 50, then 75 as each step finishes, or to 100 when
 * nothing is found. Failures go back through the task's fail callback.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.graphics.BitmapFactory
import android.util.Log

import com.camerakit.CameraKitView
import com.camerakit.CameraKitView.ImageCallback

internal class PhotoCaptureCallback(val task: TakePhotoRunnable) : ImageCallback {
    override fun onImage(cameraKitView: CameraKitView, photo: ByteArray) {
        Log.v(ScanQRActivityFragment.TAG, "Photo capture returned")
        
        // Update UI
        task.fragment.progress.progress = 25

        // Decode photo
        val bmp = BitmapFactory.decodeByteArray(photo, 0, photo.size)
        Log.v(ScanQRActivityFragment.TAG, "Decoded photo")

        // Update UI
        task.fragment.progress.progress = 50

        // Get details
        task.fragment.getQRCodeDetails(bmp) {
            // it is null both when the photo holds no code and when detection itself fails,
            // because getQRCodeDetails reports both cases as null.
            if (it != null) {
                Log.v(ScanQRActivityFragment.TAG, "Detected QR code in photo: $it")
                task.fragment.progress.progress = 75

                // Process the code on UI thread
                task.fragment.activity?.runOnUiThread {
                    val error = task.fragment.qrCodeProcessed(it)
                    if (error != null) {
                        task.fragment.logToFabric(event = "QR code fail", message = error)
                        Log.v(ScanQRActivityFragment.TAG, error)
                        // A successful code calls nothing on the task, so in automatic mode a new
                        // scan is scheduled only after a failure.
                        task.fail(error)
                    }
                }
            } else {
                // Fill progress
                task.fragment.progress.progress = 100

                // MyCameraListener compares against this exact text to skip the error dialog, so
                // the two strings must stay identical.
                val emptyMessage = "No QR code detected"
                Log.v(ScanQRActivityFragment.TAG, emptyMessage)
                task.fail(emptyMessage)
            }
        }
    }
}
