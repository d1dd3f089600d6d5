/*
 * Hosts the scan fragment and offers one menu item that flips it between scanning modes. onCreate
 * adds the fragment only on a fresh start. The menu handler finds it again by container id,
 * toggles it and sets the check mark from the fragment's own flag.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

class ScanQRActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr)
        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, ScanQRActivityFragment())
                    .commitNow()
        }
    }

    // Switches the camera between the automatic scan loop and the manual photo button
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Themes that scan by text input get no item, so the toggle is never reached for them.
        if (!currentTheme.scanUsesTextInput) {
            menu.add(Menu.NONE, MANUAL_MODE, Menu.NONE, "Take photo manually").isCheckable = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MANUAL_MODE) {
            val fragment = supportFragmentManager.findFragmentById(R.id.container) as ScanQRActivityFragment
            fragment.toggleMode()
            // Reading the fragment's flag keeps the check mark in step with the actual mode.
            item.isChecked = fragment.manualMode
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val MANUAL_MODE = 1
    }
}
