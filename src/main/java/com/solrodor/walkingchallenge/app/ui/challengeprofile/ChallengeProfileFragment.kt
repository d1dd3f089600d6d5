/*
 * Shows a nickname and group form that stays hidden until an Okta-signed-in user has been logged
 * in against the REST backend. When the view is created and an Okta session exists,
 * fetchOktaUserInfo builds a User from the email claim, the access token and the current event's
 * activation code, and passes it to restLogin. AfterRestLoginCallback then either moves on, when
 * the returned user already has a nickname, or reveals the form. The done button runs
 * onUpdateUser, which saves the nickname and chosen group through UserService and then moves on
 * through the same callback. Okta failures and REST login failures clear the Okta session and
 * return to LoginActivity.
 */
package com.solrodor.walkingchallenge.app.ui.challengeprofile

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.solrodor.helpers.Dialogs
import com.solrodor.model.ModelManager
import com.solrodor.model.User
import com.solrodor.model.rest.LoginRequest
import com.solrodor.model.rest.LoginResponse
import com.solrodor.services.EventService
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ThemeService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.LoginCallback
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.okta.appauth.android.OktaAppAuth
import net.openid.appauth.AuthorizationException
import org.json.JSONObject
import retrofit.RetrofitError
import retrofit.client.Response

class ChallengeProfileFragment : ThemeableFragment() {

    private lateinit var layoutContainer: View
    private lateinit var nickNameField: EditText
    private lateinit var groupSpinner: Spinner
    private lateinit var groupLabel: TextView
    private lateinit var doneButton: Button
    private lateinit var oktaAppAuth: OktaAppAuth
    /**
     * Set by restLogin. onUpdateUser moves on after a successful save only when this is non-null,
     * so without a prior REST login the screen stays put.
     */
    private var callback: AfterRestLoginCallback? = null
    /**
     * Filled by AfterRestLoginCallback.gotoNextActivity. While it is null, onUpdateUser does
     * nothing after the nickname check.
     */
    private var user: User? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.challenge_profile_fragment, container, false)
        layoutContainer = view.findViewById(R.id.challengeprofile)
        // Kept invisible until the REST login returns a user without a nickname.
        layoutContainer.visibility = View.INVISIBLE

        oktaAppAuth = OktaAppAuth.getInstance(MyApp.applicationContext())
        // Without an Okta session no login starts here, so the form stays invisible.
        if (oktaAppAuth.isUserLoggedIn()) {
            Log.v(TAG, "Okta user logged in")
            fetchOktaUserInfo()
        }

        nickNameField = view.findViewById(R.id.nickname)
        groupLabel = view.findViewById<TextView>(R.id.groupLabel)

        doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onUpdateUser()
            }

        })
        themeWidget(doneButton)

        // The current theme decides whether the group chooser is offered and supplies its title
        // and entries.
        val themeService = ThemeService(MyApp.applicationContext())
        val currentTheme = themeService.getCurrentTheme()
        groupSpinner = view.findViewById<Spinner>(R.id.groupSpinner)
        val groupTitle = currentTheme.groupTitleLabel
        if (groupTitle != null) {
            // The prompt added first sits at position 0, so onUpdateUser counts only positions
            // above 0 as a real choice. With groups A and B, the adapter holds prompt, A, B, and
            // picking B gives position 2.
            val arrayAdapter = ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item);
            arrayAdapter.add("Select " + groupTitle + " \u25BC")
            arrayAdapter.addAll(currentTheme.userGroupList)
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            groupSpinner.setAdapter(arrayAdapter)
            groupLabel.text = "Please choose a " + groupTitle + ". Your steps will be added to the " + groupTitle + " total on the challenge leaderboard."
        } else {
            // Both views are removed from the layout, and the spinner keeps no adapter.
            groupLabel.visibility = View.GONE
            groupSpinner.visibility = View.GONE
        }

        return view
    }

    private fun fetchOktaUserInfo() {
        Log.v(TAG, "Okta fetch user info")
        try {
            // getUserInfo answers through one of three callbacks. Success goes on to the REST
            // login, and both failure paths discard the Okta session.
            oktaAppAuth.getUserInfo(object : OktaAppAuth.OktaAuthActionCallback<JSONObject> {
                override fun onSuccess(response: JSONObject) {
                    Log.v(TAG, "Okta user info " + response)
                    // A missing claim yields null so the fallback can be tried
                    var email: String? = response.optString("email", null)
                    if (email == null) {
                        email = response.optString("preferred_username", null);
                    }
                    // If neither claim is present, nothing else happens: no login starts and the
                    // form stays hidden.
                    if (email != null) {
                        val registrationUser: User = User()
                        registrationUser.email = email
                        val tokens = oktaAppAuth.getTokens()
                        registrationUser.accessToken = tokens.accessToken
                        val eventService = EventService(MyApp.applicationContext())
                        val currentEvent = eventService.currentEvent
                        registrationUser.activationCode = currentEvent.activationCode
                        // The Okta client is disposed after the access token has been copied into
                        // the user and before the REST call starts.
                        oktaAppAuth.dispose()
                        this@ChallengeProfileFragment.restLogin(registrationUser)
                    }
                }

                override fun onTokenFailure(ex: AuthorizationException) {
                    Log.e(TAG, "Okta fetch user info token failure", ex)
                    oktaAppAuth.clearSession()
                    oktaAppAuth.dispose()
                    this@ChallengeProfileFragment.backToLogin()

                }

                override fun onFailure(statusCode: Int, ex: Exception) {
                    Log.e(TAG, "Okta fetch user info failure " + statusCode, ex)
                    oktaAppAuth.clearSession()
                    oktaAppAuth.dispose()
                    this@ChallengeProfileFragment.backToLogin()
                }

            })
        } catch (ex: Exception) {
            // An exception thrown while starting the request takes the same cleanup and
            // return-to-login path as the failure callbacks.
            Log.e(TAG, "Caught nullpointer", ex);
            oktaAppAuth.clearSession()
            oktaAppAuth.dispose()
            this@ChallengeProfileFragment.backToLogin()
        }
    }

    private fun restLogin(user: User) {
        Log.v(TAG, "Rest login")
        val activity = activity
        // A detached fragment has no activity, so the login is skipped and no progress dialog
        // appears.
        if (activity != null) {
            val progressDialog = Dialogs.Progress()
                    .setProgressTitle("Login in Progress")
            progressDialog.show(activity.getSupportFragmentManager(), "LOGIN_PROGRESS")

            val modelManager = ModelManager.getInstance(MyApp.applicationContext())
            val restSession = modelManager.getRest().restSession
            // Kept in a field because onUpdateUser later uses it to move on once the nickname is
            // saved.
            callback = AfterRestLoginCallback(activity, progressDialog)
            restSession.login(LoginRequest(user), callback!!)
        }
    }

    private fun onUpdateUser() {
        val activity = activity
        if (activity != null) {
            val nickName = nickNameField.text
            // An empty nickname stops here with an error dialog, and nothing is sent.
            if (nickName.isNullOrEmpty()) {
                val errorDialog = Dialogs.ErrorDialog()
                errorDialog.setErrorMessage("Required", "Please provide a nick name", false)
                errorDialog.show(getFragmentManager(), "ERROR_DIALOG")
            } else {
                Log.v(TAG, "Update nickname")
                val user = user
                if (user != null) {
                    // The nickname is written onto the stored user object, so it stays changed
                    // even if the update request fails.
                    user.setNickName(nickName.toString())
                    // Position 0 is the prompt entry, and a hidden spinner has no position, so the
                    // user's existing group is left unchanged.
                    if (groupSpinner.selectedItemPosition > 0) {
                        val group = groupSpinner.selectedItem
                        user.group = group?.toString()
                    }

                    val progressDialog = Dialogs.Progress()
                            .setProgressTitle("Registering nickname")

                    progressDialog.show(getFragmentManager(), "REGISTRATION_PROGRESS")
                    val userService = UserService(activity)
                    userService.setServiceDelegate(object : ServiceDelegate {
                        override fun serviceFailed(abstractService: AbstractService?, message: String?) {
                            // dismissAllowingStateLoss lets the dialog close even if the
                            // activity's state was already saved when the service answers.
                            progressDialog.dismissAllowingStateLoss()
                            val errorDialog = Dialogs.ErrorDialog()
                                    .setErrorMessage("Nickname Registration Failed", message, false)
                            errorDialog.show(this@ChallengeProfileFragment.activity!!.supportFragmentManager, "LOGIN_ERROR")

                        }

                        override fun serviceFinished(abstractService: AbstractService?) {
                            progressDialog.dismissAllowingStateLoss()
                            // If no REST login created the callback, success only closes the
                            // progress dialog.
                            if (callback != null) {
                                callback!!.navigateToNextActivity(user)
                            }
                        }

                        override fun serviceProgress(abstractService: AbstractService?, i: Int) {

                        }

                    })
                    // The outcome is reported to the delegate registered above.
                    userService.updateCurrentUser(user)
                }
            }
        }
    }


    internal fun backToLogin() {
        val backtoLogin = Intent(activity, LoginActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP reuses a LoginActivity already in the task and closes the
        // activities above it, rather than stacking another one.
        backtoLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val activity = activity
        if (activity != null) {
            activity.startActivity(backtoLogin)
        }
    }

    /**
     * Overrides gotoNextActivity to store the user instead of navigating, so a user without a
     * nickname can finish the profile first; navigateToNextActivity reaches the base navigation.
     */
    private inner class AfterRestLoginCallback(private val activity: FragmentActivity, private val progress: Dialogs.Progress) : LoginCallback(activity, progress) {

        /**
         * The base success handling runs first. A user who already has a nickname then goes
         * straight to the base navigation; otherwise the hidden form is shown so the profile can
         * be finished.
         */
        override fun success(loginResponse: LoginResponse, response: Response) {
            Log.i(TAG, "REST login operation success")
            super.success(loginResponse,response)
            if (loginResponse.getUser()?.getNickName() != null) {
                navigateToNextActivity(loginResponse.getUser())
            } else {
                layoutContainer.visibility = View.VISIBLE
            }
        }

        override fun failure(retrofitError: RetrofitError) {
            // A rejected REST login also ends the Okta session, so the next try starts from a
            // fresh sign-in.
            val auth = OktaAppAuth
                    .getInstance(MyApp.applicationContext())
            auth.clearSession()
            auth.dispose()

            Log.e(TAG, "REST login operation failure", retrofitError)
            progress.dismissAllowingStateLoss()
            var errorMessage = retrofitError.getLocalizedMessage()
            if (retrofitError.getResponse() != null) {
                val status = retrofitError.getResponse().getStatus()
                // An HTTP 403 replaces the generic text with a credentials hint. Errors without a
                // response, such as network failures, keep the localized message.
                if (status == 403) {
                    errorMessage = "Check your Email or Password"
                }
            }

            val errorDialog = Dialogs.ErrorDialog()
            errorDialog.delegate = object : Dialogs.DialogDelegate {
                // The session is cleared and the form hidden, so both return to login.
                override fun onOk() {
                    backToLogin()
                }

                override fun onCancel() {
                    backToLogin()
                }

            }
            errorDialog.setErrorMessage("Login Failed", errorMessage, false)
                    .show(activity.supportFragmentManager, "LOGIN_ERROR")

        }

        /**
         * Gives onUpdateUser and the nickname-present path access to the base navigation, which
         * the override below replaces.
         */
        fun navigateToNextActivity(user: User) {
            super.gotoNextActivity(user)
        }

        override fun gotoNextActivity(user: User) {
            this@ChallengeProfileFragment.user = user
        }

    }

    companion object {
        private val TAG = ChallengeProfileFragment::class.java.simpleName


        /**
         * Takes no arguments; all state comes from the Okta session and the theme when the view is
         * created.
         */
        fun newInstance(): ChallengeProfileFragment {
            return ChallengeProfileFragment()
        }
    }
}
