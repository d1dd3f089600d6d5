package com.solrodor.walkingchallenge.app.scanqr

import android.view.View

/**
 * The photo button of manual mode: takes one photo, and shows whatever went wrong with it.
 */
internal class PhotoButtonClickListener(val fragment: ScanQRActivityFragment, rootView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.takePhoto(PhotoButtonResultHandler(this))
    }
}
