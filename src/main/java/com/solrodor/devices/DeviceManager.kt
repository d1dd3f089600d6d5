package com.solrodor.devices

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.fitpolo.support.MokoSupport
import com.solrodor.model.Device
import com.solrodor.services.device.DeviceService

/**
 * Connects the paired tracker through the band SDK and keeps it as the active device. One per
 * Application; all callbacks arrive on the main thread.
 */
class DeviceManager private constructor(private val context: Context) {

    var active: ConnectedDevice? = null
        private set

    private val band = MokoSupport.getInstance()
    private val mainThread = Handler(Looper.getMainLooper())
    private val waiting = mutableListOf<ConnectCallback>()
    // abort() moves this on, so answers to earlier requests are dropped
    private var attempt = 0

    /**
     * Succeeds at once when the paired band is connected; otherwise connects to it. Fails with
     * notpaired when nothing is paired.
     */
    fun connectIfNeeded(callback: ConnectCallback) {
        val paired = DeviceService(context).getPairedDevice()
        if (paired == null) {
            callback.connectFail(true, "No tracker paired")
            return
        }
        if (DeviceRegistry.findByName(paired.name ?: "") != DeviceRegistry.SPARKBAND) {
            callback.connectFail(false, "No tracker to connect to")
            return
        }
        val current = active
        if (current != null && current.address == paired.address && current.isConnected) {
            callback.connectSuccess(current)
            return
        }
        waiting.add(callback)
        callback.connectProgress(null, "Connecting to tracker...")
        if (waiting.size > 1) return // already connecting

        val address: String = paired.address
        val thisAttempt = attempt
        band.connect(address, object : MokoSupport.ConnectListener {
            override fun onConnected() {
                mainThread.post { if (attempt == thisAttempt) connected(SparkBand(address)) }
            }

            override fun onConnectFailed() {
                mainThread.post { if (attempt == thisAttempt) failed("Tracker not found") }
            }
        })
    }

    private fun connected(device: ConnectedDevice) {
        active = device
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it.connectSuccess(device) }
    }

    private fun failed(message: String) {
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it.connectFail(false, message) }
    }

    /**
     * Stops a scan or connection under way; its callbacks are not called.
     */
    fun abort() {
        attempt++
        waiting.clear()
        band.stopScan()
    }

    /**
     * Scans for a band; found gets it as an unsaved Device with name and address, or null when
     * none is in reach.
     */
    fun scanForBand(found: (Device?) -> Unit) {
        val thisAttempt = attempt
        var reported = false
        val report = { device: Device? ->
            mainThread.post {
                if (!reported && attempt == thisAttempt) {
                    reported = true
                    found(device)
                }
            }
        }
        band.startScan(object : MokoSupport.ScanListener {
            override fun onDeviceFound(name: String, address: String) {
                if (DeviceRegistry.findByName(name) == DeviceRegistry.SPARKBAND) {
                    val device = Device()
                    device.setName(name)
                    device.setAddress(address)
                    report(device)
                }
            }

            override fun onScanFinished() {
                report(null)
            }
        })
    }

    interface ConnectCallback {
        fun connectSuccess(device: ConnectedDevice)
        fun connectProgress(device: ConnectedDevice?, message: String)
        fun connectFail(notpaired: Boolean, message: String)
    }

    companion object {
        private var instance: DeviceManager? = null

        fun getInstance(context: Context): DeviceManager {
            val application = context.applicationContext
            var manager = instance
            if (manager == null || manager.context !== application) {
                manager = DeviceManager(application)
                instance = manager
            }
            return manager
        }
    }
}
