/*
 * Robolectric tests of DashboardActivity for a logged-in user. addEvent runs before each test, and
 * open seeds the backend, logs in through LoginCallback and, by default, pairs a simulated band
 * that reports 5,000 steps today and 80% battery. open then writes the theme's leaderboard flag
 * and builds the dashboard, so each test must call it before using the dashboard. Helpers read the
 * active day fragment's views, rebuild the options menu into a RoboMenu and take the next started
 * intent. Tests cover day navigation, band sync and upload, battery, leaderboards, logout, web
 * pages, find-my-tracker, items the theme hides and the pairing prompt.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.fitpolo.support.MokoSupport
import com.solrodor.AppTestCase
import com.solrodor.devices.DeviceManager
import com.solrodor.helpers.DateHelpers
import com.solrodor.helpers.Formatters
import com.solrodor.helpers.WebViewActivity
import com.solrodor.model.ModelManager
import com.solrodor.model.User
import com.solrodor.model.rest.LoginRequest
import com.solrodor.services.ThemeService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.LoginCallback
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.leaderboard.LeaderboardActivity
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import java.net.CookieHandler
import java.net.CookieManager
import java.time.Duration
import java.util.Date

/** Ann's dashboard as the app opens it after her login (server days: 3,000 two days ago, 1,200 today). */
class DashboardTest : AppTestCase() {

    private val ann = "ann@example.com"
    /**
     * Set only by open(); reading it in a test before open() throws.
     */
    private lateinit var dashboard: DashboardActivity

    /**
     * Midnight at the start of the day daysAgo days back; day(0) is today.
     */
    private fun day(daysAgo: Int) = DateHelpers.startOfDay(Date(), -daysAgo)

    @Before
    fun addEvent() {
        backend.addEvent("Spring walk", "SPRING", 0, null)
    }

    private fun open(pairBand: Boolean = true, showLeaderboard: Boolean = true) {
        backend.addUser(ann, "secret", "Ann", "North", "SPRING")
        backend.addSteps(ann, day(2), 3000)
        backend.addSteps(ann, day(0), 1200)
        val user = User()
        user.email = ann
        user.password = "secret"
        val loginScreen = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ModelManager.getInstance(app).rest.restSession.login(LoginRequest(user), LoginCallback(loginScreen, null))
        // The intent started by the login is taken and dropped; only the fact that login finished
        // matters here.
        started()
        if (pairBand) {
            MokoSupport.simulateBand("SparkBand 7", "C0:FF:EE", false)
            MokoSupport.setDailySteps(Date(), 5000)
            MokoSupport.setBattery(80)
            // The first band reported is paired; it!! asserts that the scan passed a band.
            DeviceManager.getInstance(app).scanForBand { DeviceService(app).pairDevice(it!!) }
            waitFor { DeviceService(app).getPairedDevice() != null }
        }
        val theme = ThemeService(app).currentTheme
        theme.showLeaderboard = showLeaderboard
        // The theme is written before the dashboard is built, so the dashboard reads
        // showLeaderboard when it is created.
        ModelManager.getInstance(app).model.themeDao.createOrUpdate(theme)
        dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    /**
     * A getter, so each access looks up the fragment currently in the container.
     */
    private val main get() = dashboard.supportFragmentManager.findFragmentById(R.id.container) as DashboardActivityFragment

    /**
     * Returns null while the day fragment or its view doesn't exist yet, which lets waitFor keep
     * polling.
     */
    private fun dayText(id: Int) = main.activeTodayFragment?.view?.findViewById<TextView>(id)?.text?.toString()

    // the dashboard syncs with the band one second after it starts
    private fun syncAtStart() {
        // Advancing the main looper clock by one second fires the delayed sync, after which today
        // shows the band's 5,000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { dayText(R.id.daySteps) == "5,000" }
    }

    /**
     * Each call builds a new menu, so visibility reflects the dashboard's state at that moment.
     */
    private fun menuItemVisible(id: Int) = RoboMenu(dashboard).also { dashboard.onCreateOptionsMenu(it) }.findItem(id).isVisible

    private fun started(): Intent {
        var intent: Intent? = null
        // Takes whatever activity was started next, without checking its class.
        waitFor { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun storedDaysAreShownAndPreviousAndNextMoveBetweenThem() {
        open()
        // The looper is not advanced, so the band sync has not run and today still shows the
        // server's 1,200.
        waitFor { dayText(R.id.daySteps) == "1,200" }
        // Three days are listed, from two days ago through today, with the empty day between them
        // included.
        assertEquals(3, main.view!!.findViewById<ListView>(R.id.steplist).adapter.count)
        assertEquals(3, main.view!!.findViewById<ViewGroup>(R.id.graphBars).childCount)
        main.activeTodayFragment!!.view!!.findViewById<View>(R.id.previousDay).performClick()
        waitFor { dayText(R.id.dayDate) == Formatters.dateFormatter().format(day(1)) }
        // Yesterday has no blocks, so it shows 0.
        assertEquals("0", dayText(R.id.daySteps))
        main.activeTodayFragment!!.view!!.findViewById<View>(R.id.previousDay).performClick()
        waitFor { dayText(R.id.daySteps) == "3,000" }
        main.activeTodayFragment!!.view!!.findViewById<View>(R.id.nextDay).performClick()
        waitFor { dayText(R.id.dayDate) == Formatters.dateFormatter().format(day(1)) }
    }

    @Test
    fun startSyncsTheBandAndUploadsTheNewSteps() {
        open()
        syncAtStart()
        // The band's 5,000 for today is stored as the server's 1,200 plus a 3,800 delta, so the
        // server sum is 3,000 + 1,200 + 3,800 = 8,000.
        waitFor { backend.stepsBlocks(ann).sumOf { it.get("count").asInt } == 3000 + 5000 }
        assertTrue(main.view!!.findViewById<TextView>(R.id.syncMessage).text.startsWith("Last steps synced"))
    }

    @Test
    fun batteryIsShownOnceTheBandWasRead() {
        open()
        syncAtStart()
        // the first sync reads the battery too, without another tap
        waitFor { main.view!!.findViewById<TextView>(R.id.batteryLabel).text == "80%" }
        // The battery value is also stored on the paired device.
        assertEquals(80, DeviceService(app).getPairedDevice().batteryPercent)
    }

    @Test
    fun leaderboardsShowTheRanksOfTheUploadedSteps() {
        backend.addUser("bob@example.com", "secret", "Bob", "South", "SPRING")
        backend.addSteps("bob@example.com", day(0), 6000)
        open()
        syncAtStart()
        waitFor { backend.stepsBlocks(ann).sumOf { it.get("count").asInt } == 8000 }

        fun rows(item: Int): List<String> {
            shadowOf(dashboard).clickMenuItem(item)
            val list = Robolectric.buildActivity(LeaderboardActivity::class.java, started()).setup().get()
                    .findViewById<ListView>(R.id.leaderboardList)
            waitFor { list.adapter != null }
            // Each adapter item is a map; a row is its name and steps joined by a space.
            return (0 until list.adapter.count).map { (list.adapter.getItem(it) as Map<*, *>).let { "${it["name"]} ${it["steps"]}" } }
        }
        assertEquals(listOf("1. Ann 8,000 steps", "2. Bob 6,000 steps"), rows(R.id.action_leaderboard))
        // The group board adds up the users' groups given to addUser, North for Ann and South for
        // Bob.
        assertEquals(listOf("1. North 8,000 steps", "2. South 6,000 steps"), rows(R.id.action_group_leaderboard))
    }

    @Test
    fun logoutForgetsTheUserAndGoesToLogin() {
        open()
        shadowOf(dashboard).clickMenuItem(R.id.action_logout)
        assertNull(UserService(app).currentUser)
        assertNull(DeviceService(app).getPairedDevice())
        // With no stored blocks left, normalizing gives a single day.
        assertEquals(1, StepsBlockService(app).stepSumsByDay!!.normalize().size())
        assertTrue((CookieHandler.getDefault() as CookieManager).cookieStore.cookies.isEmpty())
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun faqCustomMenuAndBrandingFooterOpenTheirPagesInTheWebView() {
        val theme = ThemeService(app).currentTheme
        theme.brandingFooterUrl = backend.url() + "/sponsor"
        ModelManager.getInstance(app).model.themeDao.update(theme)
        // customMenu1 holds "title, url" and is written with raw SQL; the menu item shows the part
        // before the comma.
        ModelManager.getInstance(app).model.themeDao.updateRaw("UPDATE theme SET customMenu1 = ?", "News, " + backend.url() + "/news")
        open(pairBand = false)
        val menu = RoboMenu(dashboard).also { dashboard.onCreateOptionsMenu(it) }
        assertEquals("News", menu.findItem(R.id.action_ada_content).title)
        assertFalse(menu.findItem(R.id.action_ada_wellness).isVisible)
        shadowOf(dashboard).clickMenuItem(R.id.action_ada_content)
        // Custom pages are passed to the next screen in the ContentUrl extra.
        assertEquals(backend.url() + "/news", started().getStringExtra("ContentUrl"))
        shadowOf(dashboard).clickMenuItem(R.id.action_faq)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started()).setup().get()
        // The FAQ page is the backend URL plus "/faq", loaded by WebViewActivity in its WebView.
        assertEquals(backend.url() + "/faq", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        dashboard.findViewById<View>(R.id.footerImage).performClick()
        assertEquals(backend.url() + "/sponsor", started().getStringExtra("ContentUrl"))
    }

    @Test
    fun findMyTrackerBuzzesTheBand() {
        open()
        syncAtStart()
        assertTrue(menuItemVisible(R.id.action_find_my_tracker))
        shadowOf(dashboard).clickMenuItem(R.id.action_find_my_tracker)
        // Each find request makes the band buzz once.
        waitFor { MokoSupport.buzzCount() == 1 }
    }

    @Test
    fun leaderboardItemsAreHiddenWhenTheThemeSaysSo() {
        open(showLeaderboard = false)
        assertFalse(menuItemVisible(R.id.action_leaderboard))
        assertFalse(menuItemVisible(R.id.action_group_leaderboard))
        assertTrue(menuItemVisible(R.id.action_logout))
    }

    @Test
    fun syncWithoutATrackerOffersPairing() {
        // No band is paired here, so tapping today's steps cannot sync and shows the PAIR_DEVICE
        // dialog instead.
        open(pairBand = false)
        waitFor { dayText(R.id.daySteps) == "1,200" }
        main.activeTodayFragment!!.view!!.findViewById<View>(R.id.daySteps).performClick()
        var dialog: DialogFragment? = null
        waitFor { dialog = dashboard.supportFragmentManager.findFragmentByTag("PAIR_DEVICE") as DialogFragment?; dialog?.dialog != null }
        assertEquals("No tracker paired", dayText(R.id.dayStatus))
        (dialog!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the dialog opens the tracker chooser.
        assertEquals(ChooseTrackerActivity::class.java.name, started().component!!.className)
    }
}
