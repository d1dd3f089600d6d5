/*
 * Runs the step dashboard screen. It shows one pager page per day, a history graph and a list in
 * two tabs, the last sync time and, for battery-powered trackers, a battery gauge. Stored per-day
 * sums are copied into currentSums, which feeds the pager adapter, the graph fragment and the
 * history list. Syncing is started by tapping the top panel or one second after onStart: the
 * device manager connects, and its callbacks go to the active day page. A self-reposting runnable
 * refreshes the battery reading between onStart and onStop, and the current theme decides which
 * branding views and buttons appear.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TextView

import com.solrodor.devices.BatteryPowered
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.DeviceRegistry
import com.solrodor.devices.SparkBand
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.Formatters
import com.solrodor.helpers.ImageHelper
import com.solrodor.model.Device
import com.solrodor.model.TicketCode
import com.solrodor.model.TicketCodeType
import com.solrodor.services.ThemeService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.qr.AnalyzeQRService
import com.solrodor.services.sparkband.StepTrackerService
import com.solrodor.services.stepsblock.StepSums
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.history.HistoryListFragment
import com.solrodor.walkingchallenge.app.scanqr.ScanQRActivity
import com.solrodor.walkingchallenge.app.twitter.NotifyTweetCompleteActivity
import com.solrodor.walkingchallenge.app.twitter.TwitterActivity

import java.util.Date

class DashboardActivityFragment : ThemeableFragment() {

    /**
     * Set from outside through setGraphFragment and null until then, so every use here checks for
     * null first.
     */
    private var graphFragment: HistoryGraphFragment? = null
    /**
     * Day page that receives the sync callbacks. Assigning it also re-renders the last-sync
     * message. connectSuccess in extractStepHistory dereferences it without a check, so it must be
     * set before a sync succeeds.
     */
    var activeTodayFragment: DailyStepsFragment? = null
        get() = field
        set(value) {
            field = value
            presentLastSync()
        }
    private var bandService: StepTrackerService? = null

    private var viewPager: ViewPager? = null
    private var pageAdapter: DailyStepsPageAdapter? = null
    private var tabHost: TabHost? = null

    private var historyListFragment : HistoryListFragment ? = null

    private var syncProgress: ProgressBar? = null

    private var batterylabel: TextView? = null
    private var batteryvalue: ProgressBar? = null

    private var topPanel: View? = null

    private var syncMessage: TextView ? = null

    /**
     * Last normalized per-day sums shown on screen. It starts empty and is replaced only when a
     * newly read set differs, and its size minus one is used as the index of the latest day.
     */
    private var currentSums: StepSums = StepSums()

    /**
     * Created in onCreateView and used only to post and cancel the battery refresh runnable held
     * in timer.
     */
    private var timerHandler: Handler? = null

    private var trackerImage: ImageView? = null

    private var timer: Runnable? = null
    private var progressAnimator: ObjectAnimator? = null

    private var stepBoosterButton: ImageButton? = null
    private var twitterButton: ImageButton? = null
    private var meditationButton: ImageButton? = null

    /**
     * Null when the host is not a BluetoothActivity. Every device-manager call is guarded by this,
     * so no connection is attempted from any other host.
     */
    private val bluetoothActivity: BluetoothActivity?
        get() {
            return if (activity is BluetoothActivity)
                activity as BluetoothActivity?
            else
                null
        }

    fun setHistoryListFragment(historyListFragment: HistoryListFragment) {
        this.historyListFragment = historyListFragment
    }

    /**
     * Hands the new graph the sums already loaded, so it can draw them before the next change is
     * detected in presentStepHistory.
     */
    internal fun setGraphFragment(graphFragment: HistoryGraphFragment) {
        this.graphFragment = graphFragment
        graphFragment.setStepSums(currentSums)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)

        // Without a host activity the bare layout is returned and no fields are bound, so later
        // methods find null views and skip their work.
        if (activity == null)
          return view

        trackerImage = view.findViewById<ImageView>(R.id.trackerImage)
        updateTrackerIcon()

        topPanel = view.findViewById(R.id.topPanel)

        syncMessage = view.findViewById<TextView>(R.id.syncMessage)

        syncProgress = view.findViewById<ProgressBar>(R.id.syncProgress)
        themeWidget(syncProgress)

        // setup services
        bandService = StepTrackerService(bluetoothActivity)
        // Band-service callbacks go to a DashboardServiceDelegate built around this fragment.
        bandService!!.setServiceDelegate(DashboardServiceDelegate(this))

        // setup days pager
        viewPager = view.findViewById<ViewPager>(R.id.pager)
        viewPager!!.addOnPageChangeListener(DashboardPageChangeListener(this))

        batterylabel = view.findViewById<TextView>(R.id.batteryLabel)
        batteryvalue = view.findViewById<ProgressBar>(R.id.batteryValue)
        themeWidget(batteryvalue)

        timerHandler = Handler()

        // setup tabs (history graph / list)
        tabHost = view.findViewById<TabHost>(R.id.tabHost)
        // setup() has to run before addTab on a TabHost found by id, because the tab widget and
        // content frame are wired up there.
        tabHost!!.setup()

        var tabspec = tabHost!!.newTabSpec("Tab One")
        tabspec.setContent(R.id.tab1)
        tabspec.setIndicator("Trend")
        tabHost!!.addTab(tabspec)

        tabspec = tabHost!!.newTabSpec("Tab Two")
        tabspec.setContent(R.id.tab2)
        tabspec.setIndicator("List")
        tabHost!!.addTab(tabspec)

        themeWidget(view.findViewById(R.id.tabHost))

        // Tapping the top panel starts a manual sync, the same path onStart takes after its delay.
        topPanel!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                extractStepHistory()
            }
        })

        stepBoosterButton = view.findViewById<ImageButton>(R.id.tevaStepBooster)
        // Each action button first aborts the device manager through stopScan and then opens its
        // own screen.
        stepBoosterButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                stopScan()
                launchScanActivity()
            }
        })

        twitterButton = view.findViewById<ImageButton>(R.id.twitter)
        twitterButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                stopScan()
                launchTwitterActivity()
            }
        })

        meditationButton = view.findViewById<ImageButton>(R.id.meditation)
        meditationButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                stopScan()
                launchMeditationActivity()
            }
        })

        // Runs after the buttons are bound, because it hides them or loads their images.
        handleBranding(view)

        // The instance is retained across configuration changes, so currentSums and the services
        // survive a rotation.
        setRetainInstance(true);

        return view
    }

    private fun stopScan() {
        // this is to keep us from picking our own reply
        if (bluetoothActivity != null) {
            DeviceManager.getInstance(bluetoothActivity!!).abort()
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Re-reads step sums only after restoration from saved state. onStart calls
        // presentStepHistory again, and its equality check skips a second rebuild when nothing
        // changed.
        if (savedInstanceState != null)
            presentStepHistory()
    }

    private fun handleBranding(rootView: View) {
        if (activity == null)
          return

        val windowManager = activity!!.windowManager
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        // The header is hidden when the theme turns it off or the display is under 500 pixels
        // tall. For example, a 480-pixel display hides it even when the theme enables it.
        if (!getCurrentTheme()!!.showBrandingHeaderOnDashboard || metrics.heightPixels < 500) {
            rootView.findViewById<View>(R.id.branding).visibility = View.GONE
            rootView.findViewById<View>(R.id.brandingBorder).visibility = View.GONE
        }

        if (getCurrentTheme()?.brandingFooterImage == null) {
            rootView.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
        }

        // A button is hidden when the theme has no image for it. Otherwise its picture is loaded
        // from the theme's URL field.
        if (getCurrentTheme()?.scanButtonImage == null) {
            stepBoosterButton!!.visibility = View.GONE
        } else {
            ImageHelper.loadImagefromUrl(activity, getCurrentTheme()!!.scanButtonImageURL!!, stepBoosterButton)
        }

        if (getCurrentTheme()?.twitterButtonImage == null) {
            twitterButton!!.visibility = View.GONE
        } else {
            ImageHelper.loadImagefromUrl(activity, getCurrentTheme()!!.twitterButtonImageURL!!, twitterButton)
        }

        // The meditation button stays visible only when the theme carries a meditation ticket
        // code.
        if (getCurrentTheme()?.meditationTicketCode == null) {
            meditationButton?.visibility = View.GONE
        }

    }



    /**
     * Animates the bar from its current value to the target over 1000 ms. The work is posted with
     * runOnUiThread, so callers on any thread may use it. Nothing happens when the fragment is
     * detached or the bar is not bound.
     */
    fun animateSyncProgress(targetProgress: Int) {
        if (getActivity() != null) {
            getActivity()!!.runOnUiThread(object : Runnable {
                override fun run() {
                    if (syncProgress != null) {
                        val currentProgress = syncProgress!!.progress
                        progressAnimator = ObjectAnimator.ofInt(syncProgress, "progress", currentProgress, targetProgress)
                        progressAnimator?.setDuration(1000) // 1 second
                        progressAnimator?.start()
                    }
                }
            })
        }
    }

    override fun onStart() {
        Log.v(TAG, "onStart")

        super.onStart()

        // Runs first so that currentSums is current before the graph highlight below reads its
        // size.
        presentStepHistory()

        // Battery widgets and the refresh loop are used only when the active device implements
        // BatteryPowered.
        if (probeBatteryPoweredTracker() != null) {
            if (batterylabel != null)
                batterylabel!!.visibility = View.VISIBLE

            if (batteryvalue != null)
                batteryvalue!!.visibility = View.VISIBLE

            // The runnable shows the battery and then reposts itself every 60000 ms. timer?.run()
            // makes the first run immediate, and onStop removes it.
            this.timer = object : Runnable {
                override fun run() {
                presentBatteryPower()
                    timerHandler?.postDelayed(timer, BATTERY_STATUS_REFRESH_MS.toLong())
                }
            }
            timer?.run()

        } else {
            if (batterylabel != null)
                batterylabel!!.visibility = View.GONE

            if (batteryvalue != null)
                batteryvalue!!.visibility = View.GONE
        }

        // After 100 ms the graph highlights the latest day. With 30 days the index is 29, and with
        // empty sums the index passed is -1.
        Handler().postDelayed(object : Runnable {
                override fun run() {
                    if (graphFragment != null) {
                        graphFragment!!.highlightAndShow(currentSums.size() - 1)
                    }
            }
        }, 100)

        updateTrackerIcon()
        uploadTickets()

        // Starts a sync one second after the fragment becomes visible.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                extractStepHistory()
            }
        }, 1000)


    }

    override fun onStop() {
        super.onStop()

        // Only the battery runnable is cancelled here. The one-shot posts from onStart went
        // through separate Handler instances.
        if (timerHandler != null)
        timerHandler!!.removeCallbacks(timer)
    }

    /**
     * The fragment registers itself with a DashboardActivity host. as? yields null for any other
     * host, so the call is simply skipped.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        try {
            Log.d(TAG, "Attaching fragment")
            (activity as? DashboardActivity)?.onMainFragmentAttach(this)
        } catch (e: ClassCastException) {
            throw ClassCastException(activity?.toString() + " must implement OnFragmentInteractionListener")
        }

    }

    // called from onclick
    fun extractStepHistory() {
        Log.v(TAG, "extract step history")

        if (syncMessage != null)
            syncMessage!!.setText("Syncing...")

        // Moves the bar to 10 as soon as a sync is requested.
        animateSyncProgress(10)

        if (bluetoothActivity != null)
            // Connects only when needed and forwards progress and failure to the active day page.
            DeviceManager.getInstance(bluetoothActivity!!).connectIfNeeded(object : DeviceManager.ConnectCallback {

            override fun connectSuccess(device: ConnectedDevice) {
                // Battery status is requested only after the day page has handled the successful
                // sync.
                activeTodayFragment!!.onSyncSuccess(device)

                // once we have synced the latest steps we can extract battery status
                extractBatteryStatus()
            }

            override fun connectProgress(device: ConnectedDevice?, message: String) {
                activeTodayFragment?.onSyncProgress(device, message)
            }

            override fun connectFail(notpaired: Boolean, message: String) {
                activeTodayFragment?.onSyncFail(notpaired, message)
            }
        })

    }


    /**
     * Opens its own connection and, on success, asks the band service to read the battery level.
     * Progress and failure are only logged.
     */
    private fun extractBatteryStatus() {
        Log.v(TAG, "extract battery status")

        // only extract battery status when the active day is known and not syncing
        if (activeTodayFragment == null || activeTodayFragment!!.isSyncing) {
            Log.v(TAG, "Sync in progress, skipping battery status extract")
            return
        }

        if (bluetoothActivity != null)
            DeviceManager.getInstance(bluetoothActivity!!).connectIfNeeded(object : DeviceManager.ConnectCallback {

            override fun connectSuccess(device: ConnectedDevice) {
                Log.v(TAG, "connect success")
                bandService?.extractBatteryStatus()
            }

            override fun connectProgress(device: ConnectedDevice?, message: String) {
                Log.v(TAG, "connect progress " + message)
            }

            override fun connectFail(notpaired: Boolean, message: String) {
                Log.v(TAG, "connect fail")
            }
        })
    }

    /**
     * Offers pairing in an error dialog tagged PAIR_DEVICE. The answer is handled by
     * PairTrackerDelegate, which is given the host activity and this fragment.
     */
    internal fun handleNotPaired() {
        if (activity == null)
          return

        val dialog = Dialogs.ErrorDialog()
                .setErrorMessage("There is no tracker paired", "Pair Tracker ?", true)
        dialog.delegate = (PairTrackerDelegate(activity!!, this))

        dialog.show(activity!!.supportFragmentManager, "PAIR_DEVICE")
    }

    /**
     * Reloads normalized per-day sums from local storage. The pager, graph and list are rebuilt
     * only when the sums differ from currentSums. The last-sync text and the battery are refreshed
     * in either case, unless the method returned early.
     */
    fun presentStepHistory() {
        Log.v(TAG, "presentStepHistory")

        if (activity == null)
          return

        // With no sums, what is shown stays.
        var sums = StepsBlockService(activity!!).getStepSumsByDay()?.normalize() ?: return

        // Relies on StepSums equality, so an identical reload causes no rebuild and no upload.
        if (currentSums != sums) {

            // Returns before currentSums is replaced, so a later call after the pager is bound
            // still detects the change.
            if (viewPager == null)
                return

            Log.d(TAG, "Step sums changed, refreshing UI")

            // currentSums is updated right away, while the UI rebuild is posted. The posted
            // runnable works on the local sums.
            currentSums = sums

            try {
                Handler().post(object : Runnable {
                    override fun run() {

                        // A fresh adapter is built on each change, and removeAllViews clears the
                        // pages left from the previous one.
                        pageAdapter = DailyStepsPageAdapter(bluetoothActivity?.supportFragmentManager)
                        viewPager?.setAdapter(pageAdapter)
                        viewPager?.removeAllViews()

                        // The pager opens on the newest day. With 14 days the adapter count is 14
                        // and item 13 is shown.
                        pageAdapter?.setStepSums(sums)

                        // jump to end (latest) entry by default
                        viewPager?.setCurrentItem(pageAdapter!!.getCount() - 1)

                        if (graphFragment != null) {
                            graphFragment!!.setStepSums(sums)
                            graphFragment!!.highlightAndShow(currentSums.size() - 1)
                        }

                        historyListFragment?.refresh()

                    }
                })
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Illegal State detected", e)
            }

            // Unsynchronized step blocks are uploaded only when the sums changed.
            uploadStepHistory()

        } else {
            Log.d(TAG, "No change in step sums detected, no UI refresh needed")
        }

        // Runs whether or not the sums changed, so the sync time and battery stay current after
        // every reload.
        presentLastSync()
        if (probeBatteryPoweredTracker() != null) {
            presentBatteryPower()
        }

    }

    private fun uploadStepHistory() {
        Log.v(TAG, "uploadStepHistory")

        if (activity == null)
          return

        StepsBlockService(activity!!).syncUnsynchronizedStepsBlocks()
    }

    private fun uploadTickets() {
        Log.v(TAG, "uploadTickets")

        if (activity == null)
          return

        TicketService(activity!!).syncUnsynchronizedTickets()
    }

    private fun presentLastSync() {
        if (activity == null)
          return

        Log.v(TAG, "presentLastSync")

        val deviceService = DeviceService(activity!!)
        val pairedDevice = deviceService.getPairedDevice()
        // Shows the stored last-sync instant as a formatted date followed by a formatted time.
        // With no paired device or no sync yet, a fixed message is shown instead.
        if (pairedDevice != null && pairedDevice.getLastSync() != null) {
            if (syncMessage != null)
                syncMessage!!.text = "Last steps synced " + Formatters.dateFormatter().format(pairedDevice.lastSync) + " " + Formatters.timeFormatter().format(pairedDevice.lastSync)
        } else {
            Log.v(TAG, "presentLastSync nothing paired")
            if (syncMessage != null)
                syncMessage!!.text = "No steps synced yet"
        }

    }

    /**
     * Shows the paired device's stored battery percentage and asks for a new reading when none
     * exists or the stored one is stale. With no paired device, only the widgets are made visible.
     */
    fun presentBatteryPower() {
        Log.v(TAG, "presentBatteryPower")

        if (activity == null)
          return

        if (batterylabel != null)
            batterylabel!!.visibility = View.VISIBLE

        if (batteryvalue != null)
            batteryvalue!!.visibility = View.VISIBLE

        val deviceService = DeviceService(activity!!)
        val pairedDevice = deviceService.getPairedDevice()
        if (pairedDevice != null) {

            val batteryPercent = pairedDevice.batteryPercent

            // No reading yet: the label shows "?%" and a new StepTrackerService is asked to read
            // the battery directly, without the sync check done in extractBatteryStatus.
            if (pairedDevice.lastBatteryUpdate == null) {
                if (batterylabel != null)
                    batterylabel!!.text = "?%"

                StepTrackerService(bluetoothActivity).extractBatteryStatus()
            } else {
                batterylabel!!.text = "" + batteryPercent + "%"

                // Math.abs makes a timestamp more than five minutes in the future count as stale
                // too. For example, a gap of 360000 ms exceeds 300000 and calls
                // extractBatteryStatus, which skips itself while a sync runs.
                val now = Date().time
                val lastupdate = pairedDevice.lastBatteryUpdate!!.time

                // Battery check timeout if more than 5 minutes old
                if (Math.abs(now - lastupdate) > BATTERY_CHECK_TIMEOUT_MS) {
                    Log.v(TAG, "Battery status deemed too old, refreshing battery status")
                    extractBatteryStatus()
                }
            }

            // The bar shows the stored percentage even while a refresh is pending.
            if (batteryvalue != null)
                batteryvalue!!.progress = batteryPercent
        }
    }

    /**
     * Returns the active device only when it implements BatteryPowered. It returns null with no
     * BluetoothActivity host, no active device, or a device of any other type.
     */
    fun probeBatteryPoweredTracker(): BatteryPowered? {

        if (bluetoothActivity != null) {
            val active = DeviceManager.getInstance(bluetoothActivity!!).active

            if (active != null) {
                Log.v(TAG, "Active device = $active")
                return if (active is BatteryPowered) {
                    Log.v(TAG, "Active device is battery powered")
                    active
                } else {
                    Log.v(TAG, "Active device is not battery powered")
                    null
                }
            }
        }
        return null
    }

    /**
     * Chooses the tracker picture from the device registry by the paired device's name and falls
     * back to the phone icon. It also tells the DashboardActivity host whether to show the
     * find-my-tracker menu.
     */
    private fun updateTrackerIcon() {

        if (activity == null)
          return

        val deviceService = DeviceService(activity!!)

        val pairedDevice : Device? = deviceService.getPairedDevice()
        var icon = DeviceRegistry.PHONE.icon
        var width = DeviceRegistry.PHONE.iconWidth
        if (pairedDevice != null) {
            var name = pairedDevice.name
            // Assumes a paired device always has a name, because the !! throws otherwise.
            val registryEntry = DeviceRegistry.findByName(name!!)
            // Only a registry match changes the icon and width and sets the menu flag. The cast
            // assumes the host is a DashboardActivity.
            if (registryEntry != null) {
                icon = registryEntry.icon
                width = registryEntry.iconWidth
                (activity as DashboardActivity).showFindMyTrackerMenu = registryEntry.isBuzzable

            }

        }

        // For the SparkBand icon the theme's bracelet image replaces it when set. The early return
        // skips the width adjustment below.
        if (icon == SparkBand.ICON) {
            val image = ThemeService(activity!!).getCurrentTheme().braceletImageURL
            if (image != null) {
                ImageHelper.loadImagefromUrl(activity, image, trackerImage)
                return
            }
        }

        // Applies the registry icon and sets its width on the existing layout params, then
        // invalidates so the view redraws.
        trackerImage?.setImageResource(icon)
        var layoutParams : ViewGroup.LayoutParams ? = trackerImage?.getLayoutParams()
        layoutParams?.width  = width
        trackerImage?.invalidate()

    }


    /**
     * Moves one page forward with animation, stopping at the last day. With 7 days, index 6 stays
     * put.
     */
    fun gotoTomorrow() {
        if (viewPager == null)
          return

        val currentIndex = viewPager!!.currentItem
        Log.v(TAG, "gotoTomorrow from $currentIndex")
        if (currentIndex < currentSums.size() - 1) {
            viewPager!!.setCurrentItem(currentIndex + 1, true)
        }
    }

    /**
     * Moves one page back with animation, stopping at index 0.
     */
    fun gotoYesterday() {
        if (viewPager == null)
          return

        val currentIndex = viewPager!!.currentItem
        Log.v(TAG, "gotoYesterday from $currentIndex")
        if (currentIndex > 0) {
            viewPager!!.setCurrentItem(currentIndex - 1, true)
        }
    }

    fun launchScanActivity() {
        if (activity == null)
          return

        val intent = Intent(activity, ScanQRActivity::class.java)
        activity!!.startActivity(intent)
    }

    /**
     * Analyzes the theme's Twitter ticket code offline and opens the Twitter screen with the
     * handle, hashtag and description. Nothing happens when the theme has no code or the analysis
     * yields no ticket code.
     */
    fun launchTwitterActivity() {

        val twitterTicketCode = getCurrentTheme()!!.twitterTicketCode

        if (twitterTicketCode != null) {

            val result = AnalyzeQRService(MyApp.applicationContext())
                    .analyzeCodeOffline(twitterTicketCode)

            var ticketCode : TicketCode ? = null
            var boost: Int? = null
            // A Twitter result supplies both the ticket code and a booster value. An Error result
            // supplies only the ticket code, so no booster extra is added.
            if (result.ticketCodeType is TicketCodeType.Twitter) {
                ticketCode = result.ticketCodeType.ticketCode
                boost = result.ticketCodeType.booster
            } else if (result.ticketCodeType is TicketCodeType.Error) {
                ticketCode = result.ticketCodeType.ticketCode
            }

            if (ticketCode != null) {

                if (activity == null)
                    return

                // The analysed ticket type is stored on NotifyTweetCompleteActivity before the
                // Twitter screen opens.
                NotifyTweetCompleteActivity.setMostRecentTicketCodeType(result.ticketCodeType)

                val intent = Intent(activity, TwitterActivity::class.java)
                intent.putExtra("twitterHandle", ticketCode.twitterHandle)
                intent.putExtra("twitterHashtag", ticketCode.twitterHashtag)
                intent.putExtra("twitterText", ticketCode.descr)
                if (boost != null) {
                    intent.putExtra("booster", boost)
                }

                // Started for a result, so returning from it reaches onActivityResult.
                startActivityForResult(intent, REQUEST_TWITTER)
            }

        }

    }

    /**
     * Finishes the host for any request code and any result, including cancellation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "Received " + requestCode + " result = " + resultCode)

        if (activity == null)
          return

        // close the dashboard once a launched activity returns
        activity!!.finish()
    }


    fun launchMeditationActivity() {
    }

    companion object {

        /**
         * 1000 × 60 × 5 = 300000 ms. A stored battery reading older than this triggers a new read.
         */
        private val BATTERY_CHECK_TIMEOUT_MS = 1000 * 60 * 5 // 5 minutes
        /**
         * 1000 × 60 = 60000 ms between runs of the battery display runnable.
         */
        private val BATTERY_STATUS_REFRESH_MS = 1000 * 60 // 1 minutes

        @JvmField val TAG = DashboardActivityFragment::class.java.simpleName
        /**
         * Request code passed when launching the Twitter activity. onActivityResult does not check
         * it.
         */
        const val REQUEST_TWITTER = 527
    }
}
