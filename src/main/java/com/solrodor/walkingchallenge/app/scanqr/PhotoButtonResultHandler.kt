/*
 * Reports a failed photo scan by showing its message in the fragment's error dialog on the UI
 * thread.
 */
package com.solrodor.walkingchallenge.app.scanqr

internal class PhotoButtonResultHandler(val clickListener: PhotoButtonClickListener) : (String) -> Unit {
    override fun invoke(message: String) {
        // If the fragment has no activity, nothing is posted and the message is dropped.
        clickListener.fragment.activity?.runOnUiThread {
            clickListener.fragment.showScanError(message)
        }
    }
}
