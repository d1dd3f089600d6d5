package com.solrodor.walkingchallenge.app.dashboard

import android.util.Log

import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate

/**
 * Answers the tracker services of the dashboard: their progress moves the sync bar, and once
 * they are done the dashboard presents the stored steps, last sync and battery again.
 */
class DashboardServiceDelegate(private val fragment: DashboardActivityFragment) : ServiceDelegate {

    companion object {
        private val TAG: String = DashboardServiceDelegate::class.java.simpleName
    }

    override fun serviceFinished(service: AbstractService) {
        Log.v(TAG, "service finished")
        fragment.animateSyncProgress(100)
        fragment.presentStepHistory()
    }

    override fun serviceFailed(service: AbstractService, message: String) {
        Log.e(TAG, "service failed: $message")
        fragment.animateSyncProgress(0)
        fragment.presentStepHistory()
    }

    override fun serviceProgress(service: AbstractService, progress: Int) {
        fragment.animateSyncProgress(progress)
    }
}
