/*
 * Handles the connect outcome for the dashboard. A connected SparkBand is made to buzz and other
 * devices are left alone. Progress is only logged, and a failure shows its message in a long toast
 * whatever notpaired says.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.util.Log
import android.widget.Toast

import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.SparkBand

/**
 * Find my tracker: once the tracker is connected, the band buzzes.
 */
class DashboardConnectCallback(private val activity: DashboardActivity) : DeviceManager.ConnectCallback {

    companion object {
        private val TAG: String = DashboardConnectCallback::class.java.simpleName
    }

    override fun connectSuccess(device: ConnectedDevice) {
        if (device is SparkBand) {
            device.buzz()
        }
    }

    override fun connectProgress(device: ConnectedDevice?, message: String) {
        Log.v(TAG, "connect progress $message")
    }

    override fun connectFail(notpaired: Boolean, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
