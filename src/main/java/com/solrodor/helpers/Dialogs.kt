/*
 * Dialog fragments that are filled in through their setters and then shown. Call setMessage,
 * setErrorMessage or setProgressTitle before showing the dialog. onCreateDialog reads the texts
 * back from the arguments through the shared keys. OK and cancel choices go to a DialogDelegate
 * that is set as a property.
 */
package com.solrodor.helpers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.ProgressBar

/**
 * The app's dialogs. Title and message live in the arguments, so a recreated dialog shows them
 * again; the delegate does not survive recreation.
 */
class Dialogs {

    interface DialogDelegate {
        fun onOk()
        fun onCancel()
    }

    /**
     * A message with an OK button.
     */
    class OkDialog : DialogFragment() {
        var delegate: DialogDelegate? = null

        fun setMessage(title: String?, message: String?): OkDialog {
            // Replaces any earlier arguments. A null title or message is stored as null and read
            // back as null.
            arguments = texts(title, message)
            return this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // activity!! throws when the fragment is not attached to an activity.
            return AlertDialog.Builder(activity!!)
                    .setTitle(arguments?.getString(TITLE))
                    .setMessage(arguments?.getString(MESSAGE))
                    .setPositiveButton("OK") { _, _ -> delegate?.onOk() }
                    .create()
        }

        /**
         * Runs when the dialog is cancelled by back or a touch outside, not after OK, so the
         * delegate hears either onOk or onCancel.
         */
        override fun onCancel(dialog: DialogInterface?) {
            super.onCancel(dialog)
            delegate?.onCancel()
        }
    }

    /**
     * An error with an OK button, and a Cancel button when offerCancel is set.
     */
    class ErrorDialog : DialogFragment() {
        var delegate: DialogDelegate? = null

        fun setErrorMessage(title: String?, message: String?, offerCancel: Boolean): ErrorDialog {
            val args = texts(title, message)
            args.putBoolean(OFFER_CANCEL, offerCancel)
            arguments = args
            return this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity!!)
                    .setTitle(arguments?.getString(TITLE))
                    .setMessage(arguments?.getString(MESSAGE))
                    .setPositiveButton("OK") { _, _ -> delegate?.onOk() }
            // With no arguments or a false flag, the dialog shows only OK; comparing with true
            // covers the missing case.
            if (arguments?.getBoolean(OFFER_CANCEL) == true) {
                // The Cancel button dismisses without cancelling, so the onCancel override below
                // does not fire too, and the delegate hears onCancel once.
                builder.setNegativeButton("Cancel") { _, _ -> delegate?.onCancel() }
            }
            return builder.create()
        }

        override fun onCancel(dialog: DialogInterface?) {
            super.onCancel(dialog)
            delegate?.onCancel()
        }
    }

    /**
     * A title over a spinning progress bar, until dismissed by the caller.
     */
    class Progress : DialogFragment() {

        fun setProgressTitle(title: String): Progress {
            arguments = texts(title, null)
            // Set here, before show, so back and outside touches cannot close it; the caller must
            // dismiss it.
            isCancelable = false
            return this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val progressBar = ProgressBar(activity)
            progressBar.isIndeterminate = true
            return AlertDialog.Builder(activity!!)
                    .setTitle(arguments?.getString(TITLE))
                    .setView(progressBar)
                    .create()
        }
    }

    companion object {
        /**
         * Argument keys shared by all three dialogs.
         */
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val OFFER_CANCEL = "offerCancel"

        private fun texts(title: String?, message: String?): Bundle {
            val bundle = Bundle()
            bundle.putString(TITLE, title)
            bundle.putString(MESSAGE, message)
            return bundle
        }
    }
}
