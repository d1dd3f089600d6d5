/*
 * Shows the app's login screen, which offers either a password login through the REST session or
 * single sign-on through Okta. On creation the activity asks Okta for its stored tokens and, if an
 * access token is present, moves straight on to ChallengeProfileActivity. The activity takes its
 * title from the current event and adds a LoginFragment, handing it any email and password passed
 * as intent extras. The fragment builds the form, uses the current theme to choose between a
 * compact SSO layout and the full password form, and restores remembered values from the
 * "loginPrefs" preferences. A password login shows a progress dialog and sends a LoginRequest
 * carrying the event's activation code; on success the remember-me choice is saved before
 * LoginCallback's own success handling runs.
 */
package com.solrodor.walkingchallenge.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.solrodor.helpers.CredentialHelper
import com.solrodor.helpers.Dialogs
import com.solrodor.model.Event
import com.solrodor.model.ModelManager
import com.solrodor.model.User
import com.solrodor.model.rest.LoginRequest
import com.solrodor.model.rest.LoginResponse
import com.solrodor.services.EventService
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.okta.appauth.android.OktaAppAuth
import net.openid.appauth.AuthorizationException
import retrofit.client.Response

/**
 * Hosts LoginFragment and adds an options menu that can drop all events and go back to
 * MainActivity in a fresh task.
 */
class LoginActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val oktaAppAuth = OktaAppAuth.getInstance(this)
        oktaAppAuth.init(this, object : OktaAppAuth.OktaAuthListener {
            override fun onSuccess() {
                val tokens = oktaAppAuth.getTokens()
                // Only an access token counts as being signed in; a success callback without one
                // just logs and leaves the user on this screen.
                if (tokens.accessToken != null) {
                    startActivity(Intent(this@LoginActivity, ChallengeProfileActivity::class.java))
                    finish()
                } else {
                    Log.v(TAG, "No access token found")
                }
            }

            override fun onTokenFailure(ex: AuthorizationException) {
                Log.e(TAG, "Token failure")
            }
        })
        setContentView(R.layout.activity_login)
        val currentEvent = EventService(this).currentEvent
        // Falls back to "Welcome" while no event has been chosen.
        setTitle(if (currentEvent != null) currentEvent.title else "Welcome")
        // Only on a first creation: after a recreation the fragment manager restores the existing
        // fragment, so adding one here would stack a second copy in the container.
        if (savedInstanceState == null) {
            try {
                supportFragmentManager.beginTransaction()
                    .add(R.id.container, LoginFragment().apply {
                        // getStringExtra gives null when an extra is absent, and onStart only logs
                        // in automatically when both values are non-null.
                        emailPrefill = intent.getStringExtra("email")
                        passwordPrefill = intent.getStringExtra("password")
                    })
                    .commit()
            } catch (e: IllegalStateException) {
                // commit throws IllegalStateException once the activity's state has been saved, so
                // the transaction is dropped and logged instead of crashing the activity.
                Log.wtf(TAG, "LoginActivity:: onSaveInstanceState called")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val event: Event = EventService(MyApp.applicationContext()).currentEvent
        // inflate the menu with the switch event item only if the event priority > 0
        if (event.priority > 0) {
            menuInflater.inflate(R.menu.menu_login, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_switch_event) {

            Log.d(TAG, "Switch Event")

            // Delete all the events
            EventService(this).deleteAllEvents()
            val i = Intent(this@LoginActivity, MainActivity::class.java)
            // start a fresh task so the back button can't return to this activity
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            startActivity(i)
            finish() // close LoginActivity
        } else {
            Log.wtf(TAG, "Unanticipated menu action")
        }

        return super.onOptionsItemSelected(item)
    }

    class LoginFragment : ThemeableFragment() {

        private lateinit var email: EditText
        private lateinit var password: EditText
        private lateinit var loginButton: Button
        private lateinit var forgotPassword: Button
        private lateinit var saveLoginCheckBox: CheckBox
        /**
         * Mirrors the stored "saveLogin" flag; it decides whether onCreateView fills the fields
         * from preferences.
         */
        private var saveLogin = false
        private var loginPreferences: SharedPreferences? = null
        private lateinit var loginOrRegister: View
        private lateinit var registerButton: Button
        /**
         * Set by the activity before the fragment is added, then cleared in onStart once used.
         */
        var emailPrefill: String? = null
        var passwordPrefill: String? = null

        // for okta auth
        private lateinit var oktaAppAuth: OktaAppAuth
        private lateinit var challengeLoginButton: Button
        private lateinit var challengeRegisterButton: Button
        private lateinit var spacer: View

        public override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_login, container, false)

            email = rootView.findViewById(R.id.email)
            themeWidget(email)

            password = rootView.findViewById(R.id.password)
            themeWidget(password)

            forgotPassword = rootView.findViewById(R.id.forgotpassword)

            saveLoginCheckBox = rootView.findViewById(R.id.savelogin)
            themeWidget(saveLoginCheckBox)
            // This same preferences object is handed to CredentialHelper.saveCredentials after a
            // successful REST login.
            loginPreferences = MyApp.applicationContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE)
            saveLogin = loginPreferences!!.getBoolean("saveLogin", false)
            // The fields are filled only when remember-me was stored as true; a missing key fills
            // in empty text.
            if (saveLogin) {
                email.setText(loginPreferences!!.getString("email", ""))
                password.setText(loginPreferences!!.getString("password", ""))
                saveLoginCheckBox.isChecked = true
            }

            loginButton = rootView.findViewById(R.id.login)
            themeWidget(loginButton)
            loginButton.setOnClickListener { onLogin() }

            loginOrRegister = rootView.findViewById(R.id.loginorregister)

            registerButton = rootView.findViewById(R.id.register)
            themeWidget(registerButton)
            registerButton.setOnClickListener { onRegister() }

            val okta = rootView.findViewById<Button>(R.id.okta)
            themeWidget(okta)
            okta.setOnClickListener { onOktaLogin() }

            // Taken from the application context so the instance does not depend on this
            // fragment's activity.
            oktaAppAuth = OktaAppAuth.getInstance(MyApp.applicationContext())

            challengeLoginButton = rootView.findViewById(R.id.challenge_login)
            // In the compact SSO layout this button does not log in; it only reveals the password
            // form.
            challengeLoginButton.setOnClickListener { setPasswordLoginHidden(false) }
            challengeRegisterButton = rootView.findViewById(R.id.challenge_register)
            challengeRegisterButton.setOnClickListener{ onRegister() }
            spacer = rootView.findViewById(R.id.spacer)

            forgotPassword.setOnClickListener {
                onForgotPassword()
            }

            val theme = ThemeService(MyApp.applicationContext()).currentTheme
            // Hides the footer when the theme's footer image is null, empty or only whitespace.
            if (theme.brandingFooterImage.isNullOrBlank()) {
                rootView.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
            }

            // Only the first SSO config is used. A null list, an empty list or a null title all
            // lead to the else branch, which hides the Okta button and shows the full form. For
            // example, a first config titled "Campus" gives "Log in with Campus" and the compact
            // layout.
            val ssoTitle = theme.ssoConfigs?.firstOrNull()?.title
            if (ssoTitle != null) {
                okta.text = "Log in with $ssoTitle"
                setPasswordLoginHidden(true)
            } else {
                okta.visibility = View.GONE
                setPasswordLoginHidden(false)
            }

            return rootView
        }

        override fun onStart() {
            super.onStart()
            // onStart runs after onCreateView, so prefilled extras overwrite any remembered values
            // before the automatic login.
            if (emailPrefill != null && passwordPrefill != null) {
                email.setText(emailPrefill)
                password.setText(passwordPrefill)
                // used once, so a later start doesn't log in again
                emailPrefill = null
                passwordPrefill = null
                onLogin()
            }
        }

        /**
         * Both branches set every one of the ten views, so the screen shows either the challenge
         * buttons with the spacer or the full password form, never a mix of the two.
         */
        private fun setPasswordLoginHidden(hidden: Boolean) {
            if (hidden) {
                challengeLoginButton.visibility = View.VISIBLE
                challengeRegisterButton.visibility = View.VISIBLE
                spacer.visibility = View.VISIBLE
                email.visibility = View.GONE
                password.visibility = View.GONE
                forgotPassword.visibility = View.GONE
                saveLoginCheckBox.visibility = View.GONE
                loginButton.visibility = View.GONE
                loginOrRegister.visibility = View.GONE
                registerButton.visibility = View.GONE
            } else {
                challengeLoginButton.visibility = View.GONE
                challengeRegisterButton.visibility = View.GONE
                spacer.visibility = View.GONE
                email.visibility = View.VISIBLE
                password.visibility = View.VISIBLE
                forgotPassword.visibility = View.VISIBLE
                saveLoginCheckBox.visibility = View.VISIBLE
                loginButton.visibility = View.VISIBLE
                loginOrRegister.visibility = View.VISIBLE
                registerButton.visibility = View.VISIBLE
            }
        }

        /**
         * Shared by the register button and the challenge register button; the IsRegistration
         * extra is set to true for AccountSettingsActivity.
         */
        private fun onRegister() {
            val intent = Intent(activity, AccountSettingsActivity::class.java)
            intent.putExtra("IsRegistration", true)
            startActivity(intent)
        }

        private fun onForgotPassword() {
            val i = Intent(activity, ForgotActivity::class.java)
            startActivity(i)
        }

        private fun onLogin() {
            // The fields are sent as they are, so empty text reaches the server as empty strings.
            val user = User()
            user.email = email.text.toString()
            user.password = password.text.toString()
            restLogin(user)
        }

        private fun restLogin(user: User) {
            Log.v(TAG, "Rest login")

            // Returns without doing anything when the fragment is detached, because both the
            // dialog and the callback need a FragmentActivity.
            val activity = activity ?: return

            val event = EventService(MyApp.applicationContext()).currentEvent
            // The activation code is copied only when an event exists; otherwise the User keeps
            // whatever value its constructor gives it.
            if (event != null) {
                user.activationCode = event.activationCode
            }

            // The dialog is handed to the callback together with the activity, so the outcome of
            // the request decides what happens to it.
            val loginDialog = Dialogs.Progress().setProgressTitle("Log In in Progress")
            loginDialog.show(activity.supportFragmentManager, "LOGIN_PROGRESS")

            val modelManager = ModelManager.getInstance(MyApp.applicationContext())
            val restSession = modelManager.rest.restSession
            val currentLogin = LoginRequest(user)
            // Retrofit delivers the result to the callback after this method has returned, so
            // nothing after this call can rely on the login result.
            restSession.login(currentLogin, AfterRestLoginCallback(activity, loginDialog))
        }

        private fun onOktaLogin() {
            val activity = activity ?: return

            // Okta is initialised again before login, and the login starts only from onSuccess; a
            // token failure only logs, and no login is started.
            oktaAppAuth.init(activity, object : OktaAppAuth.OktaAuthListener {
                override fun onSuccess() {
                    Log.v(TAG, "Okta login success")
                    val postAuthIntent = Intent(activity, ChallengeProfileActivity::class.java)
                    val failIntent = Intent(activity, LoginActivity::class.java)
                    // CLEAR_TOP returns to an existing LoginActivity in the task and clears
                    // whatever sits above it, rather than stacking a new copy.
                    failIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    oktaAppAuth.login(
                        activity,
                        PendingIntent.getActivity(activity, 0, postAuthIntent, 0),
                        PendingIntent.getActivity(activity, 0, failIntent, 0)
                    )
                }

                override fun onTokenFailure(ex: AuthorizationException) {
                    Log.e(TAG, "Okta login token failure", ex)
                }
            })
        }

        /**
         * An inner class, so that on success it can read the fragment's preferences, checkbox and
         * email field.
         */
        private inner class AfterRestLoginCallback(
            activity: FragmentActivity,
            progress: Dialogs.Progress
        ) : LoginCallback(activity, progress) {

            override fun success(login: LoginResponse, response: Response) {
                Log.i(TAG, "REST login operation success")
                // Runs before super.success, so the remember-me state and the email are stored
                // before the base callback carries on with the login.
                CredentialHelper.saveCredentials(loginPreferences!!, saveLoginCheckBox.isChecked, email.text.toString())
                super.success(login, response)
            }

        }
    }

    companion object {
        /**
         * Used as the log tag by both the activity and the nested fragment.
         */
        private val TAG = LoginActivity::class.java.simpleName
    }

}
