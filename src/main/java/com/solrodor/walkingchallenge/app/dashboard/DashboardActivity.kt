/*
 * Hosts the dashboard screen. It adds the main dashboard fragment once, then hands it the graph,
 * history list and daily-steps fragments as each reports ready. A child fragment may report before
 * or after the main fragment attaches, so each is cached here and handed over again in
 * onMainFragmentAttach, which makes the wiring hold in either order. A websocket connection opens
 * on every resume and is dropped on pause. The options menu shows or hides items by the current
 * theme, and menu picks open web pages, other screens, the tracker search or a full logout.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import com.solrodor.devices.DeviceManager
import com.solrodor.helpers.WebViewActivity
import com.solrodor.model.ModelManager
import com.solrodor.services.WebsocketService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.history.HistoryListFragment
import com.solrodor.walkingchallenge.app.leaderboard.LeaderboardActivity
import com.okta.appauth.android.OktaAppAuth

import java.net.URL

class DashboardActivity : BluetoothActivity(),
    HistoryGraphFragment.HistoryGraphFragmentDelegate, DailyStepsFragment.DailyStepsDelegate,
    HistoryListFragment.HistoryListFragmentDelegate {

    companion object {
        private val TAG: String = DashboardActivity::class.java.getSimpleName()
    }

    /**
     * Set when it is created in onCreate or when onMainFragmentAttach is called, and null before
     * that. Every use goes through a safe call, so delegate calls that arrive first are dropped.
     */
    private var mainFragment: DashboardActivityFragment? = null
    /**
     * These child fragments are kept from their ready callbacks so they can be handed to a main
     * fragment that attaches later.
     */
    private var historyGraphFragment: HistoryGraphFragment? = null
    private var historyListFragment: HistoryListFragment? = null
    private var dailyStepsFragment: DailyStepsFragment? = null
    /**
     * Read only when onCreateOptionsMenu runs, so a change shows the next time the menu is built.
     */
    var showFindMyTrackerMenu = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        val user = UserService(this@DashboardActivity).currentUser
        // Falls back to a plain title when no user is stored.
        title = if (user == null) {
            "Dashboard"
        } else {
            "${user.getNickName()}'s Dashboard"
        }
        // After a restore the fragment manager adds the saved fragment back itself, so adding one
        // only on a fresh start avoids a second copy. In that case mainFragment stays null until
        // onMainFragmentAttach is called.
        if (savedInstanceState == null) {
            mainFragment = DashboardActivityFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.container, mainFragment!!)
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.drawable.connected)

        // Fetched again on each resume because onPause disconnects it, and the handler is set
        // before connect().
        wsService = WebsocketService.getInstance(this, supportFragmentManager)
        wsService?.setConnectionHandler(DashboardConnectionHandler)
        wsService?.connect()
    }

    override fun onPause() {
        wsService?.disconnect()
        super.onPause()
    }


    // region -- public API

    private var wsService: WebsocketService? = null

    /**
     * Records the main fragment and passes it any child fragments that were ready before it
     * attached. The ready callbacks do the reverse, so the pairing comes out the same whichever
     * side arrives first.
     */
    public fun onMainFragmentAttach(fragment: DashboardActivityFragment) {
        mainFragment = fragment
        historyGraphFragment?.let {
            mainFragment?.setGraphFragment(it)
        }
        historyListFragment?.let {
            mainFragment?.setHistoryListFragment(it)
        }
        dailyStepsFragment?.let {
            mainFragment?.activeTodayFragment = it
        }
    }

    // endregion

    // region -- HistoryGraphFragment.HistoryGraphFragmentDelegate methods

    override fun ready(fragment: HistoryGraphFragment) {
        mainFragment?.setGraphFragment(fragment)
        historyGraphFragment = fragment
    }

    override fun onTap(fragment: HistoryGraphFragment) {
    }

    // endregion

    // region -- DailyStepsFragment.DailyStepsDelegate methods

    override fun ready(fragment: DailyStepsFragment) {
        mainFragment?.activeTodayFragment = fragment
        dailyStepsFragment = fragment
    }

    /**
     * The fragment making the request is set as active before the history is extracted, so the
     * main fragment works on the fragment that asked.
     */
    override fun onSynchronizeRequest(fragment: DailyStepsFragment) {
        Log.d(TAG, "onSynchronizeRequest")
        mainFragment?.activeTodayFragment = fragment
        mainFragment?.extractStepHistory()
    }

    /**
     * As with onSynchronizeRequest, the calling fragment is made active before the day changes.
     */
    override fun onPreviousClick(fragment: DailyStepsFragment) {
        mainFragment?.activeTodayFragment = fragment
        mainFragment?.gotoYesterday()
    }

    override fun onNextClick(fragment: DailyStepsFragment) {
        mainFragment?.activeTodayFragment = fragment
        mainFragment?.gotoTomorrow()
    }

    // endregion

    // region -- HistoryListFragment.HistoryListFragmentDelegate methods

    override fun ready(fragment: HistoryListFragment) {
        mainFragment?.setHistoryListFragment(fragment)
        historyListFragment = fragment
    }

    // endregion

    // region -- menu stuff

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_dashboard, menu)

        // Every item starts visible from the menu resource. Each check below only hides an item
        // when the theme lacks what that item needs.
        if (currentTheme.showHotelSteps() == false) {
            val hotelmapMenuItem = menu.findItem(R.id.action_ada_hotelmap)
            hotelmapMenuItem.isVisible = false
        }

        // A null pair hides the item. Otherwise the pair's first element becomes the title, and
        // its second is the URL that onOptionsItemSelected opens.
        currentTheme.customMenu1Pair.let {
            val adaContentMenuItem = menu.findItem(R.id.action_ada_content)
            it?.let {
                adaContentMenuItem.title = it.first
            } ?: run {
                adaContentMenuItem.setVisible(false)
            }
        }

        currentTheme.customMenu2Pair.let {
            val adaWellnessMenuItem = menu.findItem(R.id.action_ada_wellness)
            it?.let {
                adaWellnessMenuItem.title = it.first
            } ?: run {
                adaWellnessMenuItem.setVisible(false)
            }
        }

        // Turning the leaderboard off also hides the group leaderboard, whatever the group
        // settings are.
        if (currentTheme.showLeaderboard == false) {
            val leaderboardMenuItem = menu.findItem(R.id.action_leaderboard)
            leaderboardMenuItem.isVisible = false

            val groupLeaderboardMenuItem = menu.findItem(R.id.action_group_leaderboard)
            groupLeaderboardMenuItem.isVisible = false
        }

        // The group leaderboard needs both a group label and at least one group. For example, a
        // label with an empty group list still hides it.
        if (currentTheme.groupTitleLabel == null || currentTheme.userGroupList.isEmpty()) {
            val groupLeaderboardMenuItem = menu.findItem(R.id.action_group_leaderboard)
            groupLeaderboardMenuItem.isVisible = false
        }

        val findMyTrackerMenu = menu.findItem(R.id.action_find_my_tracker)
        // This item is set in both directions, unlike the others, so the flag can bring it back
        // when the menu is rebuilt.
        findMyTrackerMenu.isVisible = showFindMyTrackerMenu

        if (currentTheme.scanButtonImage == null) {
            val scanQRMenuItem = menu.findItem(R.id.action_scan_qr)
            scanQRMenuItem.isVisible = false
        }

        if (currentTheme.twitterButtonImage == null) {
            val twitterMenuItem = menu.findItem(R.id.action_twitter)
            twitterMenuItem.isVisible = false
        }

        if (currentTheme.meditationTicketCode == null) {
            val meditationMenuItem = menu.findItem(R.id.action_meditation)
            meditationMenuItem.isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            R.id.action_ada_content -> {
                // The pair's first element is the web view title and its second is the URL.
                // Nothing happens if the theme has no pair.
                if (currentTheme.customMenu1Pair != null) {
                    val contentURLPair = currentTheme.customMenu1Pair
                    this.pushUrl(contentURLPair!!.first, contentURLPair!!.second)
                }
            }
            R.id.action_ada_wellness -> {
                if (currentTheme.customMenu2Pair != null) {
                    val contentURLPair = currentTheme.customMenu2Pair
                    this.pushUrl(contentURLPair!!.first, contentURLPair!!.second)
                }
            }
            R.id.action_feedback -> {
                Log.d(TAG, "Feedback action")
                // Feedback and FAQ do nothing when the theme has no URL for them.
                if (currentTheme.feedbackURL != null) {
                    val feedbackURL = currentTheme.feedbackURL
                    this.pushUrl("Feedback", feedbackURL!!)
                }
            }
            R.id.action_faq -> {
                Log.d(TAG, "FAQ Action")
                if (currentTheme.faqURL != null) {
                    val faqURL = currentTheme.faqURL
                    this.pushUrl("FAQ", faqURL!!)
                }
            }
            R.id.action_leaderboard -> {
                startActivity(Intent(this, LeaderboardActivity::class.java))
            }
            R.id.action_group_leaderboard -> {
                val intent = Intent(this, LeaderboardActivity::class.java)
                // Opens the same screen as the plain leaderboard item but sets the
                // IsGroupLeaderboard extra to true, which the plain item never sends.
                intent.putExtra("IsGroupLeaderboard", true)
                startActivity(intent)
            }
            R.id.action_account_settings -> {
                Log.d(TAG, "Account Settings action")
                startActivity(Intent(this, AccountSettingsActivity::class.java))
            }
            R.id.action_find_my_tracker -> {
                Log.d(TAG, "Find My Tracker action")
                // The result goes to a DashboardConnectCallback that holds this activity.
                DeviceManager.getInstance(this)
                    .connectIfNeeded(DashboardConnectCallback(this@DashboardActivity))
            }
            R.id.action_logout -> {
                Log.d(TAG, "Logout action")
                val context: Context = this

                // delete all stored users, devices and step blocks
                UserService(context).deleteAll()
                DeviceService(context).deleteAll()
                StepsBlockService(context).deleteAll()
                // forget any stored cookies
                val hekaManager = ModelManager.getInstance(context)
                hekaManager.rest.forgetCookies()

                // An IllegalArgumentException from the auth session is swallowed so that logout
                // still goes on to the login screen.
                try {
                    val auth = OktaAppAuth.getInstance(MyApp.applicationContext())
                    auth.clearSession()
                    auth.dispose()
                } catch (e: IllegalArgumentException) {
                    // ignored
                }

                val intent = Intent(context, LoginActivity::class.java)
                // CLEAR_TOP drops any activities above an existing login screen, and finish()
                // takes the dashboard away so Back from login does not come back to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
            R.id.action_ada_hotelmap -> {
                startActivity(Intent(this, HotelMapActivity::class.java))
            }
            R.id.action_scan_qr -> {
                // The scan, Twitter and meditation actions are passed to the main fragment and do
                // nothing while it is still null.
                mainFragment?.launchScanActivity()
            }
            R.id.action_twitter -> {
                mainFragment?.launchTwitterActivity()
            }
            R.id.action_meditation -> {
                mainFragment?.launchMeditationActivity()
            }
        }

        // The result always comes from the superclass, including for items handled above.
        return super.onOptionsItemSelected(item)
    }

    // endregion

    // region Private Methods

    private fun pushUrl(title: String, url: URL) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("Title", title)
        intent.putExtra("ContentUrl", url.toString())
        startActivity(intent)
    }

    // endregion
}
