package com.solrodor.walkingchallenge.app.scanqr

import com.solrodor.helpers.Dialogs

/**
 * Once the message of a processed code is dismissed, the scan screen is done.
 */
internal class QrCodeProcessedDelegate(val fragment: ScanQRActivityFragment) : Dialogs.DialogDelegate {
    override fun onOk() {
        fragment.activity?.finish()
    }

    override fun onCancel() {
        fragment.activity?.finish()
    }
}
