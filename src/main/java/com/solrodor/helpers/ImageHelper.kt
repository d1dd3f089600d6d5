package com.solrodor.helpers

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import java.io.IOException
import java.net.URL

object ImageHelper {

    private val TAG = ImageHelper::class.java.simpleName

    /**
     * Reads the image (file:// or http(s)) on a background thread and sets it on the view on the
     * main thread. Nothing happens when any argument is null or the image cannot be read.
     */
    fun loadImagefromUrl(context: Context?, url: URL?, imageView: ImageView?) {
        if (context == null || url == null || imageView == null) return
        Thread {
            try {
                val bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) {
                    Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
                }
            } catch (e: IOException) {
                Log.e(TAG, "image could not be loaded from $url", e)
            }
        }.start()
    }
}
