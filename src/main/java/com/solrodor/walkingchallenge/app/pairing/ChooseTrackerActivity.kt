/*
 * Pairs a tracker with the user by one of two paths that meet in pair. The band path opens a
 * search progress dialog and scans. A found band is paired under that same dialog; if none is
 * found, the dialog closes and an error shows. The phone path builds a device locally and opens a
 * fresh pairing dialog. Success replaces the whole task with the dashboard, while failure closes
 * the dialog and shows the service's message.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.solrodor.devices.DeviceManager
import com.solrodor.devices.DeviceRegistry
import com.solrodor.helpers.Dialogs
import com.solrodor.model.Device
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.device.DeviceService
import com.solrodor.services.device.StepSource
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity

/**
 * Offers the theme's step sources that have a tracker here: the band, found by a scan, and the
 * phone. The chosen one is paired with the current user, then the dashboard opens.
 */
class ChooseTrackerActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_tracker)
        setTitle("Choose your Tracker")

        // A button is hidden when the theme's step sources lack its source, but its click handler
        // is set either way.
        val sources = currentTheme.stepSourceSet
        setUpChoice(findViewById(R.id.bandButton), StepSource.SPARKBAND in sources) { onBand() }
        setUpChoice(findViewById(R.id.phoneButton), StepSource.PHONE in sources) {
            // A Device carrying only the registry's phone name is paired, with no scan.
            val phone = Device()
            phone.name = DeviceRegistry.PHONE.deviceName
            pair(phone, null)
        }
    }

    private fun setUpChoice(button: Button, offered: Boolean, onChoose: () -> Unit) {
        button.visibility = if (offered) View.VISIBLE else View.GONE
        themeWidget(button)
        button.setOnClickListener { onChoose() }
    }

    private fun onBand() {
        val progress = Dialogs.Progress().setProgressTitle("Searching for your tracker")
        progress.show(supportFragmentManager, "PAIRING_PROGRESS")
        DeviceManager.getInstance(this).scanForBand { band ->
            if (band == null) {
                progress.dismissAllowingStateLoss()
                showError("No tracker was found. Make sure it is charged and close by.")
            } else {
                // The search dialog is handed on, so one dialog spans both the search and the
                // pairing.
                pair(band, progress)
            }
        }
    }

    private fun pair(device: Device, searchProgress: Dialogs.Progress?) {
        val progress = searchProgress ?: Dialogs.Progress().setProgressTitle("Pairing")
        // Only a newly made dialog is shown here; a handed-on one is already on screen.
        if (searchProgress == null) {
            progress.show(supportFragmentManager, "PAIRING_PROGRESS")
        }
        val deviceService = DeviceService(this)
        deviceService.setServiceDelegate(object : ServiceDelegate {
            override fun serviceFinished(service: AbstractService) {
                progress.dismissAllowingStateLoss()
                val intent = Intent(this@ChooseTrackerActivity, DashboardActivity::class.java)
                // Clearing the task keeps back from returning to the tracker choice.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }

            override fun serviceFailed(service: AbstractService, message: String?) {
                progress.dismissAllowingStateLoss()
                showError(message)
            }

            override fun serviceProgress(service: AbstractService, progress: Int) {
            }
        })
        // Pairing starts after the delegate is set, so its outcome reaches this screen.
        deviceService.pairDevice(device)
    }

    private fun showError(message: String?) {
        Dialogs.ErrorDialog()
                .setErrorMessage("Pairing Failed", message, false)
                .show(supportFragmentManager, "PAIRING_ERROR")
    }
}
