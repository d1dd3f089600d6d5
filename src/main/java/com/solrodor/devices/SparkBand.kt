/*
 * Wraps the band SDK for one band address. Each tracker request becomes an SDK call, and its
 * answer is posted to the main looper. A request reads delegate once, when it is made, so
 * setDelegate must come first; answers to earlier requests still go to the delegate that was set
 * at that time.
 */
package com.solrodor.devices

import android.os.Handler
import android.os.Looper
import com.fitpolo.support.MokoSupport
import com.solrodor.model.StepTrackerSteps
import com.solrodor.walkingchallenge.app.R
import java.util.Date

/**
 * The band, through its SDK. Each answer goes, on the main thread, to the delegate that was set
 * when the request was made.
 */
class SparkBand(private val bandAddress: String) : StepTracker, BatteryPowered, TimeSynchronized, ConnectedDevice {

    private var delegate: StepTrackerDelegate? = null
    private val band = MokoSupport.getInstance()
    private val mainThread = Handler(Looper.getMainLooper())

    override fun getAddress(): String = bandAddress

    override fun isConnected(): Boolean = band.isConnected()

    override fun setDelegate(delegate: StepTrackerDelegate) {
        this.delegate = delegate
    }

    override fun providesIntradaySteps(): Boolean = band.supportsIntradaySteps()

    override fun startReadPedometerHistory(fromDate: Date) {
        val target = delegate
        band.readSteps(fromDate) { steps ->
            val readAt = Date()
            val history = steps.map { StepTrackerSteps(it.start, it.count, it.duration) }
            mainThread.post { target?.historyStepsExtracted(this, history, readAt) }
        }
    }

    override fun startReadBatteryStatus() {
        val target = delegate
        // The status argument is always 0; only the percent comes from the band.
        band.readBattery { percent ->
            mainThread.post { target?.batteryPowerUpdated(this, 0, percent) }
        }
    }

    override fun synchronizeTime() {
        val target = delegate
        // Time sync, stop and reset all answer with writeCompleted, which does not say which write
        // finished.
        band.syncTime { mainThread.post { target?.writeCompleted() } }
    }

    override fun stopReadPedometer() {
        val target = delegate
        band.stopRealtimeSteps { mainThread.post { target?.writeCompleted() } }
    }

    override fun reset() {
        val target = delegate
        band.resetBand { mainThread.post { target?.writeCompleted() } }
    }

    /**
     * Find my tracker: the band vibrates.
     */
    fun buzz() {
        band.findBand()
    }

    companion object {
        val ICON = R.drawable.tracker_sparkband
    }
}
