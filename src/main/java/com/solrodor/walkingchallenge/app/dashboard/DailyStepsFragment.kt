/*
 * Shows one day's step total on a pager page and relays its taps, its visibility and the sync
 * outcome to the host activity and the dashboard fragment. The host activity, if it implements
 * DailyStepsDelegate, gets ready when this page is visible while resumed, along with sync and
 * navigation requests. The sync callbacks update the page's status line. After a successful
 * connection, the fragment starts a StepTrackerService history read on the BluetoothActivity host
 * and forwards its results to a DashboardServiceDelegate for the dashboard fragment.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.solrodor.devices.ConnectedDevice
import com.solrodor.helpers.Formatters
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.sparkband.StepTrackerService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R

import java.util.Date

/**
 * One page of the day pager: the steps of one day, with buttons to the previous and next day.
 * A tap on the steps asks for a sync with the tracker.
 */
class DailyStepsFragment : Fragment() {

    companion object {
        private val TAG: String = DailyStepsFragment::class.java.simpleName
        private const val ARG_DAY = "day"
        private const val ARG_STEPS = "steps"

        /**
         * The day travels as epoch milliseconds and the steps as an int in the arguments bundle,
         * so a page the pager recreates from saved state gets the same values. onCreateView
         * requires these arguments.
         */
        fun newInstance(day: Date, steps: Int): DailyStepsFragment {
            val fragment = DailyStepsFragment()
            val args = Bundle()
            args.putLong(ARG_DAY, day.time)
            args.putInt(ARG_STEPS, steps)
            fragment.arguments = args
            return fragment
        }
    }

    private var delegate: DailyStepsDelegate? = null
    /**
     * Null until onCreateView runs, so status messages sent before that are dropped.
     */
    private var statusText: TextView? = null

    // True from the first connect progress until the connection succeeds or fails.
    var isSyncing = false
        private set

    // The dashboard that holds the pager, found in the activity's container.
    private val dashboardFragment: DashboardActivityFragment?
        get() = activity?.supportFragmentManager?.findFragmentById(R.id.container) as? DashboardActivityFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_daily_steps, container, false)
        val day = Date(arguments!!.getLong(ARG_DAY))
        val steps = arguments!!.getInt(ARG_STEPS)

        view.findViewById<TextView>(R.id.dayDate).text = Formatters.dateFormatter().format(day)
        val stepsText = view.findViewById<TextView>(R.id.daySteps)
        stepsText.text = Formatters.stepsFormatter().format(steps)
        // Taps only reach a delegate. With none attached they do nothing.
        stepsText.setOnClickListener { delegate?.onSynchronizeRequest(this) }
        statusText = view.findViewById(R.id.dayStatus)

        view.findViewById<Button>(R.id.previousDay).setOnClickListener { delegate?.onPreviousClick(this) }
        view.findViewById<Button>(R.id.nextDay).setOnClickListener { delegate?.onNextClick(this) }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The pager marks its current page as visible; only that page becomes the active day.
        if (userVisibleHint) {
            delegate?.ready(this)
        }
    }

    /**
     * The hint can change before or after onResume, so both places call ready. Whichever one sees
     * the page both visible and resumed triggers it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isResumed) {
            delegate?.ready(this)
        }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // An activity that does not implement DailyStepsDelegate leaves delegate null, and every
        // delegate call becomes a no-op.
        delegate = activity as? DailyStepsDelegate
    }

    override fun onDetach() {
        super.onDetach()
        delegate = null
    }

    fun onSyncProgress(device: ConnectedDevice?, message: String) {
        isSyncing = true
        statusText?.text = message
    }

    /**
     * The tracker is connected: its history is read into the step blocks, then the dashboard
     * presents the new sums.
     */
    fun onSyncSuccess(device: ConnectedDevice) {
        isSyncing = false
        // Without a BluetoothActivity host or a dashboard fragment in the container, the history
        // is not read and the status line keeps its last message.
        val host = activity as? BluetoothActivity ?: return
        val dashboard = dashboardFragment ?: return
        Log.v(TAG, "sync with $device")
        statusText?.text = "Reading steps..."

        val dashboardDelegate = DashboardServiceDelegate(dashboard)
        val service = StepTrackerService(host)
        // The wrapper updates this page's status line, then passes each callback on, so the
        // dashboard gets the same results as if it were the delegate itself.
        service.setServiceDelegate(object : ServiceDelegate {
            override fun serviceFinished(service: AbstractService) {
                statusText?.text = ""
                dashboardDelegate.serviceFinished(service)
            }

            override fun serviceFailed(service: AbstractService, message: String) {
                statusText?.text = message
                dashboardDelegate.serviceFailed(service, message)
            }

            override fun serviceProgress(service: AbstractService, progress: Int) {
                dashboardDelegate.serviceProgress(service, progress)
            }
        })
        service.extractStepHistory()
    }

    fun onSyncFail(notpaired: Boolean, message: String) {
        isSyncing = false
        statusText?.text = message
        val dashboard = dashboardFragment ?: return
        // the last sync text replaces "Syncing..."
        dashboard.presentStepHistory()
        // The history is presented before the not-paired handling, so the page shows its last sums
        // in either case.
        if (notpaired) {
            dashboard.handleNotPaired()
        }
    }

    interface DailyStepsDelegate {
        fun ready(fragment: DailyStepsFragment)
        fun onSynchronizeRequest(fragment: DailyStepsFragment)
        fun onPreviousClick(fragment: DailyStepsFragment)
        fun onNextClick(fragment: DailyStepsFragment)
    }
}
