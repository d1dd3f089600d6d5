/*
 * Sends the activation code typed by the user to UserService and, on success, moves on to the
 * dashboard or to tracker pairing, depending on whether a tracker is already paired. A second
 * button, shown only when the theme allows it, asks UserService to email a code instead. Each
 * request gets a fresh UserService whose ServiceDelegate is installed before the call. That
 * delegate turns the outcome into navigation or a dialog.
 */
package com.solrodor.walkingchallenge.app.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.solrodor.helpers.Dialogs
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.device.DeviceService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity

/**
 * Joins the current user to a challenge with the activation code entered. Where the theme offers
 * a personal code, the user can have it emailed.
 */
class ActivationActivity : ThemeableActivity() {

    /**
     * Bound in onCreate before the activate button gets its listener, so onActivate always finds
     * it set.
     */
    private lateinit var code: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        setTitle("Activation")

        findViewById<TextView>(R.id.activationText).text = currentTheme.activationText
        code = findViewById(R.id.activationCode)

        val activateButton = findViewById<Button>(R.id.activateButton)
        themeWidget(activateButton)
        activateButton.setOnClickListener { onActivate() }

        val requestCodeButton = findViewById<Button>(R.id.requestCodeButton)
        // Hidden with GONE rather than disabled, so the layout closes the gap when the theme
        // offers no personal code.
        requestCodeButton.visibility = if (currentTheme.showPersonalEmailRequest()) View.VISIBLE else View.GONE
        requestCodeButton.setOnClickListener { onRequestCode() }
    }

    private fun onActivate() {
        val progress = Dialogs.Progress().setProgressTitle("Activating")
        progress.show(supportFragmentManager, "ACTIVATION_PROGRESS")
        val userService = UserService(this)
        userService.setServiceDelegate(object : ServiceDelegate {
            override fun serviceFinished(service: AbstractService) {
                progress.dismissAllowingStateLoss()
                // as after a login: a tracker already paired goes straight to the dashboard
                val paired = DeviceService(this@ActivationActivity).getPairedDevice() != null
                startActivity(Intent(this@ActivationActivity,
                        if (paired) DashboardActivity::class.java else ChooseTrackerActivity::class.java))
                // Finishing keeps Back from returning to the activation form once the user is
                // activated.
                finish()
            }

            override fun serviceFailed(service: AbstractService, message: String?) {
                // A failed activation keeps the screen and the typed code so the user can try
                // again. The service's message is shown as it is.
                progress.dismissAllowingStateLoss()
                Dialogs.ErrorDialog()
                        .setErrorMessage("Activation Failed", message, false)
                        .show(supportFragmentManager, "ACTIVATION_ERROR")
            }

            override fun serviceProgress(service: AbstractService, progress: Int) {
            }
        })
        // The code is trimmed of surrounding blanks. An empty field is still sent.
        userService.activateUser(code.text.toString().trim())
    }

    private fun onRequestCode() {
        // Unlike activation, no progress dialog is shown here. Only the outcome is reported, by an
        // OK or an error dialog.
        val userService = UserService(this)
        userService.setServiceDelegate(object : ServiceDelegate {
            override fun serviceFinished(service: AbstractService) {
                Dialogs.OkDialog()
                        .setMessage("Activation Code Sent", "Check your email inbox for your activation code")
                        .show(supportFragmentManager, "ACTIVATION_CODE_SENT")
            }

            override fun serviceFailed(service: AbstractService, message: String?) {
                Dialogs.ErrorDialog()
                        .setErrorMessage("Activation Code Request Failed", message, false)
                        .show(supportFragmentManager, "ACTIVATION_CODE_ERROR")
            }

            override fun serviceProgress(service: AbstractService, progress: Int) {
            }
        })
        userService.requestActivationCode()
    }
}
