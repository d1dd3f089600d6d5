/*
 * Robolectric tests of the entry screens, run against the fake backend and the simulated band:
 * launch, registration, activation, event switching, login, password reset, single sign-on profile
 * and tracker choice. Robolectric only records the activities an app starts, so each test moves
 * between screens itself. started waits for the intent of the next screen, and open builds that
 * activity from it. type and click work on views by id, and dialogText waits for a tagged dialog
 * fragment and reads its message text. The tests check both what the screens show and what the
 * backend ends up storing.
 */
package com.solrodor.walkingchallenge.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.fitpolo.support.MokoSupport
import com.google.gson.Gson
import com.okta.appauth.android.OktaAppAuth
import com.solrodor.AppTestCase
import com.solrodor.helpers.Dialogs
import com.solrodor.model.ModelManager
import com.solrodor.model.User
import com.solrodor.model.rest.LoginRequest
import com.solrodor.model.rest.LoginResponse
import com.solrodor.model.rest.RestError
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ThemeService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.account.ActivationActivity
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity
import com.solrodor.walkingchallenge.app.eventselection.UnknownEventActivity
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import retrofit.RetrofitError
import retrofit.client.Response
import retrofit.converter.GsonConverter

class EntryScreensTest : AppTestCase() {

    private fun started(cls: Class<*>): Intent {
        var intent: Intent? = null
        // Each poll removes the next recorded intent, so intents for other classes are thrown away
        // while waiting for the one asked for.
        waitFor { intent = shadowOf(app).nextStartedActivity; intent?.component?.className == cls.name }
        return intent!!
    }

    /**
     * The default argument waits until the app has started cls and uses that intent; passing null
     * builds the activity with no intent.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = started(cls)): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    private fun launch() = open(MainActivity::class.java, null)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * performClick would also work on a hidden view, so the isShown assertion makes a hidden
     * button fail the test.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).let { assertTrue(it.isShown); it.performClick() }

    private fun FragmentActivity.dialogText(tag: String): String {
        var dialog: DialogFragment? = null
        // The wait lasts until the fragment exists and has created its Dialog;
        // android.R.id.message is the dialog's message text view.
        waitFor { dialog = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?; dialog?.dialog != null }
        return dialog!!.dialog!!.findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun firstRunOpensRegistrationWithTheFieldsOfTheTheme() {
        launch()
        val registration = open(AccountSettingsActivity::class.java)
        // On a first run, MainActivity opens registration flagged as the launch screen.
        assertEquals(true, registration.intent.getBooleanExtra("IsLaunchScreen", false))
        assertEquals(Color.parseColor("#1B5E20"), registration.window.statusBarColor)  // the bundled theme's
        // the bundled theme hides the default attributes and labels one custom field
        assertEquals(View.GONE, registration.findViewById<View>(R.id.companyName).visibility)
        assertEquals(View.GONE, registration.findViewById<View>(R.id.groupSpinner).visibility)
        assertEquals("Department", registration.findViewById<EditText>(R.id.custom1).hint)
        assertEquals(View.GONE, registration.findViewById<View>(R.id.custom2).visibility)
    }

    @Test
    fun switchingEventDownloadsTheEventsAndTheChosenOneBecomesCurrent() {
        backend.addEvent("Spring Walk", "SPRING", 0, null)
        val event = EventService(app).currentEvent
        event.priority = 1
        ModelManager.getInstance(app).model.eventDao.update(event)
        val login = open(LoginActivity::class.java, null)
        // The switch-event item must be in the options menu before it is clicked.
        assertTrue(RoboMenu(login).also { login.onCreateOptionsMenu(it) }.findItem(R.id.action_switch_event) != null)
        shadowOf(login).clickMenuItem(R.id.action_switch_event)
        open(MainActivity::class.java)
        val list = open(UnknownEventActivity::class.java).findViewById<ListView>(R.id.eventList)
        waitFor { list.adapter != null }
        // The row is found by its title rather than its position; first throws if "Spring Walk" is
        // not listed.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == "Spring Walk" }, 0)
        // Choosing an event starts MainActivity again, after which the chosen event is the current
        // one.
        started(MainActivity::class.java)
        assertEquals("Spring Walk", EventService(app).currentEvent.title)
    }

    @Test
    fun registeredUserActivatesPairsTheBandAndReachesTheDashboard() {
        backend.addEvent("Walking Challenge", "WALK", 0, null)
        // The band is simulated before registration so the band button on the tracker screen later
        // has a band to find.
        MokoSupport.simulateBand("SparkBand 1", "C0:FF:EE:00:00:01", true)
        val registration = open(AccountSettingsActivity::class.java,
                Intent(app, AccountSettingsActivity::class.java).putExtra("IsRegistration", true))
        registration.type(R.id.email, "ann@example.com")
        registration.type(R.id.password, "secret")
        registration.type(R.id.nickname, "Ann")
        registration.type(R.id.custom1, "Sales")
        registration.click(R.id.saveButton)

        val activation = open(ActivationActivity::class.java)
        activation.click(R.id.requestCodeButton)
        // The test waits until the backend has recorded a code sent to the address, then types
        // that code.
        waitFor { backend.lastCodeSentTo("ann@example.com") != null }
        activation.type(R.id.activationCode, backend.lastCodeSentTo("ann@example.com"))
        activation.click(R.id.activateButton)

        open(ChooseTrackerActivity::class.java).click(R.id.bandButton)
        started(DashboardActivity::class.java)
        assertEquals("C0:FF:EE:00:00:01", backend.device("ann@example.com")["address"].asString)
        val user = backend.user("ann@example.com")
        assertEquals("Ann", user["nick_name"].asString)
        assertEquals("Sales", user["custom1"].asString)
        // Registering under the WALK event links the user's active attendance to it.
        assertEquals("WALK", user["active_attendance"].asJsonObject["event"].asJsonObject["activation_code"].asString)
    }

    @Test
    fun registrationWithATakenEmailShowsTheServerMessage() {
        backend.addUser("ann@example.com", "secret", "Ann", null, null)
        val registration = open(AccountSettingsActivity::class.java,
                Intent(app, AccountSettingsActivity::class.java).putExtra("IsRegistration", true))
        registration.type(R.id.email, "ann@example.com")
        registration.type(R.id.password, "other")
        registration.click(R.id.saveButton)
        assertEquals("Email has already been taken", registration.dialogText("ACCOUNT_ERROR"))

        // the same status without a body keeps Retrofit's own message
        val empty = Response("http://localhost/users", 422, "Unprocessable Entity", emptyList(), null)
        val error = RetrofitError.httpError(empty.url, empty, GsonConverter(Gson()), RestError::class.java)
        // The response has no body, so getErrorMessage falls back to the status and reason, "422
        // Unprocessable Entity". The anonymous subclass gives the test an AbstractService instance
        // on which to call it.
        assertEquals("422 Unprocessable Entity", object : AbstractService(app) { val message = getErrorMessage(422, error) }.message)
    }

    @Test
    fun noBandInReachShowsAnError() {
        // No band is simulated here, so the scan finds nothing; the message is checked by its
        // prefix, and passing it to assertTrue shows the full text on failure.
        open(ChooseTrackerActivity::class.java, null).apply { click(R.id.bandButton) }
                .dialogText("PAIRING_ERROR").let { assertTrue(it, it.startsWith("No tracker was found")) }
    }

    @Test
    fun themeOfferingOnlyThePhonePairsIt() {
        backend.addEvent("Walking Challenge", "WALK", 0, null)
        backend.addUser("eve@example.com", "pw", "Eve", null, "WALK")
        val login = open(LoginActivity::class.java, null)
        login.type(R.id.email, "eve@example.com")
        login.type(R.id.password, "pw")
        login.click(R.id.login)
        started(ChooseTrackerActivity::class.java)
        val theme = ThemeService(app).currentTheme
        // The theme is changed after login and before the chooser is rebuilt, so the new screen
        // reads "phone" and hides the band button.
        theme.stepSources = "phone"
        ModelManager.getInstance(app).model.themeDao.update(theme)
        val choose = open(ChooseTrackerActivity::class.java, null)
        assertEquals(View.GONE, choose.findViewById<View>(R.id.bandButton).visibility)
        choose.click(R.id.phoneButton)
        started(DashboardActivity::class.java)
        // Pairing the phone registers a device named "Phone" on the server.
        assertEquals("Phone", backend.device("eve@example.com")["name"].asString)
    }

    @Test
    fun accountSettingsEditTheLoggedInUser() {
        backend.addUser("eve@example.com", "pw", "Eve", null, null)
        fun login() {
            val login = open(LoginActivity::class.java, null)
            login.type(R.id.email, "eve@example.com")
            login.type(R.id.password, "pw")
            login.click(R.id.login)
            // This user has no event, so login leads to ActivationActivity.
            started(ActivationActivity::class.java)
        }
        // An intent without IsRegistration opens the settings of the logged-in user, in which the
        // email field is hidden.
        fun openSettings() = open(AccountSettingsActivity::class.java, Intent(app, AccountSettingsActivity::class.java))
        login()
        val settings = openSettings()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.email).visibility)
        assertEquals("Eve", settings.findViewById<EditText>(R.id.nickname).text.toString())
        settings.type(R.id.nickname, "Evie")
        settings.type(R.id.custom1, "Sales")
        settings.click(R.id.saveButton)
        // The screen finishes after a save, so waiting for isFinishing waits for the save to
        // complete.
        waitFor { settings.isFinishing }
        assertEquals("Evie", backend.user("eve@example.com")["nick_name"].asString)

        // a cleared field is cleared on the server too, and stays empty after the next login
        val again = openSettings()
        assertEquals("Sales", again.findViewById<EditText>(R.id.custom1).text.toString())
        again.type(R.id.custom1, "")
        again.click(R.id.saveButton)
        waitFor { again.isFinishing }
        assertEquals("", backend.user("eve@example.com")["custom1"].asString)
        login()
        // The next login must not bring back the earlier "Sales"; the local user holds the empty
        // value the server has.
        assertEquals("", UserService(app).currentUser!!.custom1)
    }

    @Test
    fun returningUserLogsInAndSavesTheLogin() {
        backend.addEvent("Walking Challenge", "WALK", 0, null)
        backend.addUser("bob@example.com", "secret", "Bob", null, "WALK")
        // With a login recorded before launch, MainActivity leads to LoginActivity, not to the
        // registration screen it opens on a first run.
        UserService(app).recordLogin()
        launch()
        val login = open(LoginActivity::class.java)
        login.type(R.id.email, "bob@example.com")
        login.type(R.id.password, "wrong")
        login.click(R.id.login)
        assertEquals("Check your Email or Password", login.dialogText("LOGIN_ERROR"))

        login.type(R.id.password, "secret")
        login.click(R.id.savelogin)
        login.click(R.id.login)
        started(ChooseTrackerActivity::class.java)
        val saved = app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE)
        assertEquals("bob@example.com", saved.getString("email", null))
        // Only the email is kept; no saved preference may hold the password.
        assertFalse(saved.all.containsValue("secret"))
    }

    @Test
    fun loginWithoutAScreenOrWithoutAUserStartsNothing() {
        backend.addUser("al@example.com", "pw", "Al", null, null)
        val screen = open(LoginActivity::class.java, null)
        // executePendingTransactions makes the dialog exist straight away, so the tests can later
        // wait for it to be dismissed.
        fun progress() = Dialogs.Progress().also {
            it.show(screen.supportFragmentManager, "LOGIN_PROGRESS")
            screen.supportFragmentManager.executePendingTransactions()
        }
        val first = progress()
        val login = LoginRequest(User().apply { email = "al@example.com"; password = "pw" })
        // With no screen, the callback only dismisses the progress dialog; the final assertion
        // shows that nothing was started.
        ModelManager.getInstance(app).rest.restSession.login(login, LoginCallback(null, first))
        waitFor { first.dialog == null }

        // an answer without a user keeps the stored one
        val second = progress()
        // success is called directly with an empty LoginResponse, without any request being sent.
        LoginCallback(screen, second).success(LoginResponse(), Response("", 200, "OK", emptyList(), null))
        waitFor { second.dialog == null }
        // A response without a user leaves the user stored by the first login, "Al", in place.
        assertEquals("Al", UserService(app).currentUser!!.nickName)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun singleSignOnUserWithoutNicknameSetsIt() {
        backend.addEvent("Corp Walk", "CORP", 1, """{"id": 7, "sso_configs": [{"title": "Corp ID"}]}""")
        backend.addUser("cy@example.com", "pw", null, null, "CORP")
        // The user has no nickname, and is signed in through single sign-on with a token from the
        // backend before the app launches.
        OktaAppAuth.signIn(app, "cy@example.com", backend.accessTokenFor("cy@example.com"))
        // the current event has a theme of its own on the server
        val event = EventService(app).currentEvent
        event.activationCode = "CORP"
        event.priority = 1
        ModelManager.getInstance(app).model.eventDao.update(event)

        launch()
        open(LoginActivity::class.java)
        val profile = open(ChallengeProfileActivity::class.java)
        waitFor { profile.findViewById<View>(R.id.challengeprofile).visibility == View.VISIBLE }
        // Typing waits until the profile section is shown and the login progress dialog has gone.
        waitFor { profile.supportFragmentManager.findFragmentByTag("LOGIN_PROGRESS") == null }
        profile.type(R.id.nickname, "Cy")
        profile.click(R.id.doneButton)
        started(ChooseTrackerActivity::class.java)
        assertEquals("Cy", backend.user("cy@example.com")["nick_name"].asString)
    }

    @Test
    fun forgottenPasswordIsResetAndLogsIn() {
        backend.addEvent("Walking Challenge", "WALK", 0, null)
        backend.addUser("di@example.com", "old", "Di", null, "WALK")
        open(LoginActivity::class.java, null).click(R.id.forgotpassword)
        val forgot = open(ForgotActivity::class.java)
        forgot.type(R.id.resetemail, "di@example.com")
        forgot.click(R.id.tokenbutton)
        // The TOKEN_RESET dialog shows that the code request went through, so the backend now
        // holds the code to type.
        forgot.dialogText("TOKEN_RESET")
        forgot.type(R.id.resetcode, backend.lastCodeSentTo("di@example.com"))
        forgot.type(R.id.newpassword, "new")
        forgot.type(R.id.newpasswordconfirmation, "typo")
        forgot.click(R.id.resetbutton)
        // A mismatched confirmation is rejected with this message in the PASSWORD_RESET_ERROR
        // dialog.
        assertEquals("Passwords do not match", forgot.dialogText("PASSWORD_RESET_ERROR"))

        forgot.type(R.id.newpasswordconfirmation, "new")
        forgot.click(R.id.resetbutton)
        forgot.dialogText("PASSWORD_RESET")
        (forgot.supportFragmentManager.findFragmentByTag("PASSWORD_RESET") as Dialogs.OkDialog).delegate!!.onOk()
        open(LoginActivity::class.java)
        // No credentials are typed: after the reset, the login screen goes on by itself to the
        // tracker chooser.
        started(ChooseTrackerActivity::class.java)
    }
}
