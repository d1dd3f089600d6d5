/*
 * Runs a capture-then-tweet screen: on start it makes sure storage and camera permissions are
 * granted, launches the camera to write into a FileProvider-backed temp file, then shows a
 * rotated, half-size preview and enables the tweet button. Tapping the button builds text from the
 * hosting TwitterActivity's handle, text and hashtag plus the current user's nickname and a
 * fetched step count, rotates the original photo again, and opens the Twitter SDK composer. The
 * fields hasPhoto, photoInProgress and photoURI carry state between these steps and stop onStart
 * from relaunching the camera. A cancelled camera, denied permissions or any composer result
 * finishes the activity.
 */
package com.solrodor.walkingchallenge.app.twitter

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.solrodor.helpers.Formatters
import com.solrodor.model.PersonalRanking
import com.solrodor.services.qr.AnalyzeQRService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.tweetcomposer.ComposerActivity

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class TwitterActivityFragment : ThemeableFragment() {

    companion object {
        private val TAG = TwitterActivityFragment::class.java.simpleName

        /**
         * Request codes let onActivityResult and onRequestPermissionsResult tell the camera,
         * composer and permission results apart.
         */
        const val REQUEST_IMAGE_CAPTURE = 5729
        const val REQUEST_TWEET = 52627

        const val PERMISSION_WRITE_EXTERNAL_STORAGE = 9999
    }

    lateinit var imageView: ImageView
    lateinit var tweetButton: Button

    /**
     * Set once a photo comes back; later onStart calls then enable the button instead of taking a
     * new photo.
     */
    var hasPhoto: Boolean = false
    /**
     * True from launching the camera until its result; onStart runs again before that result is
     * delivered, and this flag keeps it from starting a second capture.
     */
    private var photoInProgress: Boolean = false
    /**
     * Content URI of the file the camera writes the full-size photo into; read again for both the
     * preview and the tweet.
     */
    private var photoURI: Uri? = null

    /**
     * Filled asynchronously from onStart and stays null until the callback arrives, in which case
     * the tweet carries no step count.
     */
    var personalRanking : PersonalRanking? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.v(TAG, "Fragment created")
        val root = inflater.inflate(R.layout.fragment_twitter, container, false)
        imageView = root.findViewById<ImageView>(R.id.photo)
        tweetButton = root.findViewById(R.id.tweetButton)
        tweetButton.setOnClickListener(){
            performTweet()
        }
        themeWidget(tweetButton)
        return root
    }

    override fun onStart() {
        super.onStart()
        Log.v(TAG, "Fragment started " + hasPhoto + " " + photoInProgress)
        if (!hasPhoto && !photoInProgress) {
            // requestedPermission returns true when it had to show the permission dialog; the
            // camera is then started from onRequestPermissionsResult instead.
            if (!requestedPermission()) {
                takePhoto()
            }
        }
        else {
            tweetButton.isEnabled = true
        }

        // Fetch the user's personal ranking for the tweet text
        val analyzeQRService = AnalyzeQRService(MyApp.applicationContext())
        // Runs on every start, so the ranking is refreshed; a tap on the tweet button before the
        // callback simply omits the steps.
        analyzeQRService.queryPersonalRanking() {
            personalRanking = it
        }
    }


    /**
     * Leaves the tweet button disabled until a photo arrives. If the image file cannot be created,
     * the camera is never launched and the screen closes.
     */
    private fun takePhoto() {
        Log.v(TAG, "Take Photo")
        tweetButton.isEnabled = false
        activity?.let {activity ->
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile(activity)
            } catch (ex: IOException) {
                // Without a file there is nothing to tweet, as when the camera is cancelled
                Log.e(TAG, "Image file could not be created", ex)
                activity.finish()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a provider declared by the app, or getUriForFile
                // throws.
                photoURI = FileProvider.getUriForFile(activity,
                    "com.solrodor.walkingchallenge.fileprovider.cirse",
                    photoFile)
                // These extras only hint at the front camera; camera apps are free to ignore them.
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // Set before launching so the onStart that follows the camera's return does not
                // start another capture.
                photoInProgress = true
                startActivityForResult(intent, TwitterActivityFragment.REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    private fun performTweet() {
        // Works off the main thread because rotateImageUp decodes, re-encodes and stores a full
        // bitmap.
        Thread(object: Runnable {
            override fun run() {
                activity?.let {activity ->

                    // Build the tweet composer intent from the Twitter SDK

                    val twitterActivity = activity as TwitterActivity
                    val twitterCore = TwitterCore.getInstance()
                    val twitterSession = twitterCore.getSessionManager().activeSession

                    // Text is built as handle, text, nickname, then ": <steps> steps at <time>";
                    // with no handle the message starts with the text alone.
                    var initialMessage = if (twitterActivity.twitterHandle != null)
                        twitterActivity.twitterHandle + " " + twitterActivity.twitterText
                    else
                        twitterActivity.twitterText

                    // Append nickname, number of steps and time to twitter message
                    val user = UserService(MyApp.applicationContext()).currentUser
                    if (user != null) {
                        user.nickName?.let {
                            initialMessage += " " + user.nickName
                        }
                    }

                    personalRanking?.let {ranking ->
                        initialMessage += ": " +
                                Formatters.stepsFormatter().format(ranking.stepCount) +
                                " steps at " +
                                Formatters.timeFormatter().format(Date())
                    }

                    // rotate image up
                    var imageURI = photoURI
                    imageURI?.let {
                        val contentResolver = twitterActivity.contentResolver
                        // Rotation returns null on failure, so the original capture is tweeted as
                        // a fallback.
                        imageURI = rotateImageUp(it, contentResolver) ?: imageURI
                    }

                    var builder = ComposerActivity.Builder(activity).session(twitterSession)
                            .image(imageURI)
                            .text(initialMessage)
                    builder.hashtags(twitterActivity.twitterHashtag)

                    val intent: Intent = builder.createIntent()
                    startActivityForResult(intent, REQUEST_TWEET)
                }
            }
        }).start()
    }

    @Throws(IOException::class)
    private fun  createImageFile(activity: Activity) : File{
        // Create an image file name
        val timeStamp  = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // App-specific external directory; if it is unavailable and null is returned,
        // createTempFile falls back to the default temp directory.
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                "JPEG_${timeStamp}_",   /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "Received " + requestCode + " result = " + resultCode)

        // Closes any still-open activity started with this request code before handling the
        // result.
        activity?.finishActivity(requestCode)

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            photoInProgress = false

            if (resultCode == Activity.RESULT_OK) {
                Log.v(TAG, "Received photo from camera")
                // With no URI recorded nothing happens and the tweet button stays disabled.
                photoURI?.let { uri ->
                    try {
                        if (activity != null) {
                            // Rotate the captured photo in the background and show it as a preview
                            val thread = Thread(Runnable {
                                val contentResolver = activity?.contentResolver
                                val resizedUri = if (contentResolver != null) {
                                    rotateImageUp(uri, contentResolver)
                                } else uri

                                activity?.runOnUiThread {
                                    imageView.setImageURI(resizedUri)
                                }
                            })
                            thread.start()
                            // Set right away, before the background preview finishes, so the user
                            // can tweet immediately.
                            hasPhoto = true
                            tweetButton.isEnabled = true
                        }
                    } catch (ex: FileNotFoundException) {
                        Log.e(TAG, "file not found", ex)
                    }
                }
            }
            else {
                Log.v(TAG, "No photo received from camera")
                // A cancelled or failed capture leaves nothing to tweet, so the screen closes.
                activity?.finish()
            }
        }
        else if(requestCode == REQUEST_TWEET) {
            Log.v(TAG, "Tweet request result " + resultCode)
            // The screen closes whatever the composer returned, sent or not.
            activity?.finish()
        }
    }

    /**
     * Maps the EXIF orientation to clockwise degrees, e.g. ORIENTATION_ROTATE_90 gives 90; a
     * missing tag, a flipped orientation or a stream that cannot be opened gives 0.
     */
    @Throws(IOException::class)
    private fun exifRotation(uri: Uri, resolver: ContentResolver) : Float {
        var rotation = 0.0f

        val inputStream = resolver.openInputStream(uri)

        inputStream?.use {
            val exifOrientation = ExifInterface(inputStream)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            when (exifOrientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90.0f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180.0f
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270.0f
                else -> { rotation = 0.0f }
            }
        }

        return rotation
    }

    // Returns the Uri of the rotated copy, or null if rotation failed
    private fun rotateImageUp(uri: Uri, resolver: ContentResolver) : Uri? {
        try {
            var rotation = exifRotation(uri, resolver)
            Log.v(TAG, "Image orientation = " + rotation)

            // Loads the full-resolution image into memory before it is scaled down.
            val bitmap = MediaStore.Images.Media.getBitmap(resolver, uri)
            val resized = rotateBitmap(bitmap, rotation)
            bitmap.recycle()
            // insertImage writes a new JPEG into the shared media store and returns its URI
            // string; the original file is left unchanged, so each call adds one more image.
            return Uri.parse(MediaStore.Images.Media.insertImage(resolver, resized, null, null))
        } catch (e: Exception) {
            Log.e(TAG, "Image rotation failed", e);
        }

        return null
    }

    /**
     *
     * Resize and rotate an image specified by a bitmap.
     *
     */
    private fun rotateBitmap(bitmap: Bitmap, rotation: Float) : Bitmap {

        // Halves both sides first, then rotates, e.g. a 4000x3000 photo with rotation 90 becomes
        // 1500x2000.
        val matrix = Matrix()
        matrix.postScale(0.5f, 0.5f)

        if (rotation != 0.0f) {
            matrix.postRotate(rotation)
        }

        // Filtering smooths the downscale; the input bitmap is recycled afterwards, so callers
        // must not use it again.
        var resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        bitmap.recycle()
        return resized
    }

    /**
     * Returns false only when both permissions are already granted; otherwise it shows the dialog
     * and returns true. The context must be attached or the non-null assertion throws.
     */
    private fun requestedPermission() : Boolean {
        val context = context!!
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return false
        }
        else {
            Log.v(TAG, "Requesting Write permission")
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    PERMISSION_WRITE_EXTERNAL_STORAGE)
            return true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.v(TAG, "Permissions granted: " + permissions + ", " + grantResults)
        // Relies on the request order, storage at index 0 and camera at index 1; an empty result,
        // as when the dialog is interrupted, counts as denial and closes the screen.
        if (grantResults.size >= 2 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        }
        else {
            // Close the activity
            activity?.finish()
        }
    }
}
