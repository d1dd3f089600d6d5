/*
 * Runs the QR ticket scan screen. The screen has a camera preview that either scans by itself on a
 * timer (automatic mode) or waits for the photo button (manual mode), plus a text field for typed
 * codes when the theme asks for one. takePhoto starts a TakePhotoRunnable in the background, and
 * PhotoCaptureCallback, built around such a runnable, decodes the image and calls getQRCodeDetails
 * and then qrCodeProcessed. qrCodeProcessed analyses the code offline and then shows a result
 * dialog, starts the tweet flow, or returns an error string. Setting manualMode drives
 * setOperationMode, which swaps control visibility and stops or starts the MyCameraListener scan
 * loop.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.camerakit.CameraKitView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.solrodor.helpers.Dialogs
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.qr.AnalyzeQRService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.twitter.NotifyTweetCompleteActivity
import com.solrodor.walkingchallenge.app.twitter.TwitterActivity

class ScanQRActivityFragment : ThemeableFragment() {

    companion object {

        /**
         * Request code for TwitterActivity; onActivityResult closes the host activity on any
         * returned result.
         */
        const val REQUEST_TWITTER = 526

        /**
         * Request code passed to requestPermissions; the grant result is forwarded unchanged to
         * the camera view.
         */
        private const val PERMISSION_CAMERA = 1234

        @JvmField
        internal val TAG = ScanQRActivityFragment::class.java.simpleName
    }

    /**
     * Every assignment, even of the same value, re-runs setOperationMode, which stops and, in
     * automatic mode, restarts the scan loop. Because it touches the lateinit progress and
     * photoButton fields, assigning before onCreateView has set them throws.
     */
    var manualMode: Boolean = false
        set(value) {
            field = value

            setOperationMode()
        }
    fun toggleMode() {
        manualMode = !manualMode
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //region: Stats

    internal fun logToFabric(event: String, message: String? = null) {
        // Each event records the mode at the time of logging; the Reason attribute is added only
        // for a non-null message.
        val answer = CustomEvent(event)
        answer.putCustomAttribute("Mode", if (manualMode) "Manual" else "Automatic")
        if (message != null) {
            answer.putCustomAttribute("Reason", message)
        }
        Answers.getInstance().logCustom(answer)
    }

    //endregion

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //region: Scanner

    internal fun takePhoto(fail: (message: String) -> Unit) {
        // fail is handed to the runnable, and PhotoCaptureCallback later calls it with the error
        // text.
        Log.v(ScanQRActivityFragment.TAG, "Taking photo")

        // Update UI
        progress.progress = 0

        // Capture
        val runnable = TakePhotoRunnable(this, fail)
        // AsyncTask.execute uses the shared serial executor, so overlapping capture requests run
        // one after another rather than in parallel.
        AsyncTask.execute(runnable)
    }

    /**
     * Detects QR codes only, asynchronously. The completion receives one string or null: null both
     * when no barcode is found and when detection fails, so callers cannot tell those two apart.
     */
    internal fun getQRCodeDetails(bitmap: Bitmap, completion: (message: String?) -> Unit) {
        // Prepare visionImage
        val options = FirebaseVisionBarcodeDetectorOptions.Builder()
                .setBarcodeFormats(
                        FirebaseVisionBarcode.FORMAT_QR_CODE)
                .build()
        val visionImage = FirebaseVisionImage.fromBitmap(bitmap)
        val detector = FirebaseVision.getInstance()
                .getVisionBarcodeDetector(options)

        // Create listener
        val onSuccessListener = OnSuccessListener<List<FirebaseVisionBarcode>> { barcodes ->
            var rawValue: String? = null
            Log.v(TAG, "Got barcode $barcodes")
            // Later barcodes overwrite earlier ones: if the list holds codes A then B, completion
            // receives B's display value.
            barcodes.forEach {
                rawValue = it.displayValue
            }
            completion(rawValue)
        }
        val onFailureListener = OnFailureListener { ex ->
            Log.e(TAG, ex.message, ex)
            completion(null)
        }

        // Do the deed
        detector
                .detectInImage(visionImage)
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener)
    }

    //endregion

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //region: Operation

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_scan_qr, container, false)

        // Connect to branding stuff
        handleBranding(rootView)

        // Start job
        if (currentTheme.scanUsesTextInput) {
            // Update top block UI
            rootView.findViewById<View>(R.id.ticketTextInput).visibility = View.VISIBLE
            // In text-input mode the camera view is hidden and cameraKitView stays null, so every
            // camera lifecycle call below becomes a no-op through ?.
            rootView.findViewById<View>(R.id.scanner).visibility = View.GONE
            rootView.findViewById<View>(R.id.submitButton).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.spacer).visibility = View.VISIBLE

            // Controls are still needed for mode handling
            progress = rootView.findViewById(R.id.progressBar)
            // setOperationMode and themeWidget need these lateinit fields even here; the photo
            // button gets no click listener in this mode.
            photoButton = rootView.findViewById(R.id.photoButton)
        } else {
            // Configure scanner
            cameraKitView = rootView.findViewById(R.id.scanner)
            cameraKitView?.apply {

                // Enable camera
                setFacing(0)
                setFocus(1)
                setSensorPreset(15)
                // Captures are requested at half a megapixel, which keeps the byte array decoded
                // on every scan small.
                setImageMegaPixels(0.5f)

                // See controls
                progress = rootView.findViewById(R.id.progressBar)
                // These assignments run only when the scanner view was found, so the layout must
                // provide it before setOperationMode reads the fields.
                photoButton = rootView.findViewById(R.id.photoButton)

                // React to photoButton ourselves
                photoButton.setOnClickListener(PhotoButtonClickListener(this@ScanQRActivityFragment, rootView))
            }
        }

        // Start off correctly
        setOperationMode()

        // Customize controls
        themeWidget(progress)
        themeWidget(photoButton)

        val submitButton = rootView.findViewById<Button>(R.id.submitButton)
        submitButton.setOnClickListener {
            val code = rootView.findViewById<TextView>(R.id.ticketTextInput).text.toString()
            // Typed codes take the same qrCodeProcessed path as scanned ones; an empty field is
            // ignored.
            if (code.isNotEmpty()) {
                qrCodeProcessed(code)
            }
        }
        themeWidget(submitButton)

        return rootView
    }

    /**
     * The footer is hidden when the theme has no footer URL. The layout's default instructions are
     * replaced only when the theme supplies its own text.
     */
    private fun handleBranding(rootView: View) {
        // Footer
        if (currentTheme.brandingFooterUrl == null) {
            rootView.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
        }

        // Instructions
        if (currentTheme.scanInstructions != null) {
            rootView.findViewById<TextView>(R.id.instructions).text = currentTheme.scanInstructions
        }
    }

    /**
     * The previous preview listener is stopped first, so a mode change never leaves two scan loops
     * posting captures.
     */
    private fun setOperationMode() {
        // Update UI
        val showManualControls = manualMode
        // Manual mode shows the progress bar and photo button; automatic mode hides both.
        progress.visibility = if (showManualControls) {View.VISIBLE} else {View.GONE}
        photoButton.visibility = if (showManualControls) {View.VISIBLE} else {View.GONE}

        // Update camera listener
        cameraKitView?.apply {

            // Remove existing listener
            previewListener?.onStop()
        }

        cameraKitView?.apply {
            // Manual mode installs nothing here, so after the stop above captures happen only
            // through the photo button.
            if (!manualMode) {
                // Prepare scan listener
                val listener = MyCameraListener(cameraView = this)

                // Switch on listener
                cameraKitView?.apply {

                    // Create a logging error listener
                    setErrorListener { camerakitView, ex ->
                        Log.e(TAG, "Camera error", ex)
                    }

                    // Start preview
                    cameraKitView?.apply {
                        // Stored on the view, so the next setOperationMode call can stop this
                        // listener before replacing it.
                        previewListener = listener
                        setCameraListener(listener)
                        // Starts the scan loop now, for a camera that is already open; the camera
                        // calls it again when it opens, and that start replaces this one.
                        previewListener?.onStart()
                    }
                }
            }
        }

        // Zero progress on mode change
        progress.progress = 0
        // Progress is zeroed now and again after 1500 ms, which also clears values set by capture
        // callbacks that arrive shortly after the switch.
        Handler().postDelayed( {
            progress.progress = 0
        }, 1500L)
    }

    /**
     * Returns true when it had to ask for the camera permission, so onStart leaves the camera
     * closed until onRequestPermissionsResult arrives.
     */
    private fun requestedCameraPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.v(ScanQRActivityFragment.TAG, "Requesting Camera permission")
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
            return true
        }
        return false
    }

    override fun onStart() {
        super.onStart()

        // With the permission already granted, the camera opens right away.
        if (!requestedCameraPermission()) {
            cameraKitView?.onStart()
        }
    }

    override fun onResume() {
        super.onResume()
        cameraKitView?.onResume()
    }

    override fun onPause() {
        cameraKitView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        cameraKitView?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // The view is stopped again before being dropped; nulling it makes later setOperationMode
        // or permission callbacks skip the camera.
        cameraKitView?.onStop()
        cameraKitView = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.v(ScanQRActivityFragment.TAG, "Permissions granted: $permissions, $grantResults")
        // The view gets the grant results first and is then started, whatever the user chose.
        cameraKitView?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        cameraKitView?.onStart()
    }

    //endregion

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //region: Processing

    internal fun qrCodeProcessed(qrCode: String): String? {
        // Returns null when the code was handled or when its Twitter branch found no activity. It
        // returns the analysis message for an Error result, or "No context" when the fragment is
        // detached. PhotoCaptureCallback treats any non-null value as a failure.
        if (context != null) {

            val service = AnalyzeQRService(context!!)
            // Only a service failure reaches the UI, by filling the progress bar; progress and
            // finish callbacks are ignored.
            service.setServiceDelegate(object : ServiceDelegate {
                override fun serviceProgress(service: AbstractService, progress: Int) { }

                override fun serviceFinished(service: AbstractService) { }

                override fun serviceFailed(service: AbstractService, message: String) {
                    progress?.progress = 100
                }
            })
            // The analysis returns its result directly, so the branch below can run at once on the
            // calling thread.
            val result = service.analyzeCodeOffline(qrCode)

            when (result.ticketCodeType) {
                is TicketCodeType.Regular -> {
                    // Save ticket if present
                    val analysis = TicketCodeAnalysis()
                    val currentUser = UserService(MyApp.applicationContext()).currentUser
                    // currentUser may be null, in which case null is passed as the attendance.
                    analysis.createTicket(ticketCode = result.ticketCodeType, attendance = currentUser?.activeAttendance)

                    // Show result
                    okDialog = Dialogs.OkDialog()
                            .setMessage(
                                    title = currentTheme.scanTitle,
                                    message = TicketCodeAnalysis().scanMessage(result.ticketCodeType))
                    // QrCodeProcessedDelegate receives the dialog's button callbacks.
                    okDialog?.delegate = QrCodeProcessedDelegate(this)

                    logToFabric("QR code scan")
                    okDialog?.show(activity?.supportFragmentManager, "ANALYZE_ERROR")
                }

                is TicketCodeType.Twitter -> {
                    // When the fragment has no activity, nothing is launched and the method still
                    // returns null.
                    activity?.let {
                        logToFabric("QR code scan")

                        // Save for later reference
                        NotifyTweetCompleteActivity.mostRecentTicketCodeType = result.ticketCodeType

                        // Convert QR code into a Tweet
                        val qrTweetIntent = Intent(it, TwitterActivity::class.java)
                        qrTweetIntent.apply {
                            putExtra("twitterHandle", result.ticketCodeType.ticketCode.twitterHandle)
                            putExtra("twitterHashtag", result.ticketCodeType.ticketCode.twitterHashtag)
                            putExtra("twitterText", result.ticketCodeType.ticketCode.descr)
                            // The booster extra is added only when the code carries one, so the
                            // receiving activity may not find it.
                            result.ticketCodeType.booster?.let {
                                putExtra("booster", it)
                            }
                        }
                        // The result comes back to onActivityResult under REQUEST_TWITTER.
                        startActivityForResult(qrTweetIntent, REQUEST_TWITTER)
                    }
                }

                is TicketCodeType.Error -> {
                    // This branch is the only one that hands an error back to the caller.
                    return result.ticketCodeType.message
                }
            }

            return null
        }
        return "No context"
    }

    /**
     * Every result is logged as a tweet and closes the host activity, whatever its request or
     * result code, a cancelled tweet included.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(ScanQRActivityFragment.TAG, "Received $requestCode result = $resultCode")

        logToFabric("QR code tweet")

        // Finish
        activity?.finish()
    }

    //endregion

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //region: Fields

    internal var cameraKitView: CameraKitView? = null

    /**
     * Kept so showScanError can tell whether an earlier error dialog is still on screen.
     */
    private var errorDialog: Dialogs.ErrorDialog? = null
    private var okDialog: Dialogs.OkDialog? = null

    private lateinit var photoButton: Button
    /**
     * Shared with the capture classes and the service delegate: 0 at capture start, then 25, 50
     * and 75 during processing, and 100 when nothing is found or analysis fails.
     */
    lateinit internal var progress: ProgressBar

    //endregion

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //region: Error dismissal

    internal fun showScanError(message: String) {
        // Nothing happens when the fragment is detached. At most one error dialog is shown at a
        // time, so a message that arrives while one is visible is dropped rather than stacked.
        activity?.let {

            // Show new one only if old one is gone
            if (errorDialog == null || errorDialog!!.dialog == null || !errorDialog!!.dialog.isShowing) {

                // Create fresh new dialog
                errorDialog = Dialogs.ErrorDialog()
                errorDialog?.delegate = object : Dialogs.DialogDelegate {
                    override fun onOk() {}

                    override fun onCancel() {
                        // Cancelling clears the progress bar for the next attempt.
                        progress.progress = 0
                    }
                }

                // Show it
                errorDialog?.setErrorMessage(
                        title = currentTheme.scanTitle,
                        message = message,
                        offerCancel = false)
                        ?.show(activity?.supportFragmentManager, "ANALYZE_ERROR")
            }
        }
    }

    //endregion

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //region: Capture

    inner class MyCameraListener(val cameraView: CameraKitView) : CameraKitView.CameraListener, CameraKitView.PreviewListener {

        //////////////////////////////////////////////////////////////////////////////////////////////////
        //region: Fields

        private var runnable: (() -> Unit)? = null
        /**
         * Bound to the looper of the thread that builds the listener, so posted scans, and
         * therefore takePhoto, run on that thread.
         */
        private var handler = Handler()
        /**
         * Delay before the first scan, and between a reported failure and the next scan. Example:
         * preview starts at 0 ms, the first capture is posted for 1500 ms, and if it finds nothing
         * the next one runs 1500 ms after that failure is reported.
         */
        private var scanInterval = 1500L

        //endregion

        //////////////////////////////////////////////////////////////////////////////////////////////////
        //region: Camera

        override fun onOpened() {
            Log.v(TAG, "CAMERA OPENED")
        }

        override fun onClosed() {
            Log.v(TAG, "CAMERA CLOSED")
        }

        //endregion

        //////////////////////////////////////////////////////////////////////////////////////////////////
        //region: Preview

        override fun onStart() {
            Log.v(TAG, "PREVIEW STARTED")
            // A second start drops the scan that the first one posted, so one loop runs.
            handler.removeCallbacksAndMessages(null)

            // Will be called every scanInterval milliseconds
            runnable = {
                takePhoto {
                    // Empty photos stay silent in automatic mode; only other errors, such as
                    // analysis failures, open a dialog.
                    if (it != "No QR code detected"){
                        showScanError(it)
                    }
                    // The loop continues only through this failure path; a recognised code ends
                    // it.
                    scheduleNextScan()
                }
            }

            // Schedule the first scan
            scheduleNextScan()
        }

        override fun onStop() {
            Log.v(TAG, "PREVIEW STOPPED")
            // Clearing runnable makes scheduleNextScan a no-op, so a capture still in flight
            // cannot restart the loop when its fail callback arrives later.
            runnable = null
            handler.removeCallbacksAndMessages(null)
        }

        //endregion

        //////////////////////////////////////////////////////////////////////////////////////////////////
        //region: Internal

        internal fun scheduleNextScan() {
            runnable?.let {
                handler.postDelayed(it, scanInterval)
            }
        }

        //endregion
    }

    //endregion
}
