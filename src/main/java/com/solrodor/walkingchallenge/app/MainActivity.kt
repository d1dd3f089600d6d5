/*
 * Acts as the launch screen. It hides the action bar, picks the first real screen and replaces
 * itself with it in a fresh task. With no current event it opens event selection. Otherwise an
 * event with positive priority first downloads its theme and continues on either outcome, and
 * performNormalStartup then routes to login or registration.
 */
package com.solrodor.walkingchallenge.app

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.view.Window

import com.crashlytics.android.Crashlytics
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ThemeService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.eventselection.UnknownEventActivity

import io.fabric.sdk.android.Fabric

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requested before super.onCreate and setContentView, since window features must be
        // requested before content is added.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())

        var ab: ActionBar? = getSupportActionBar()
        if (ab != null) {
            ab.hide()
        }

        setContentView(R.layout.activity_unknown_event)


        var currentEvent = EventService(this).currentEvent

        // first launch of app
        if(null == currentEvent) {
            // Returns so that neither theme handling nor the normal startup runs on first launch.
            startNextActivity(UnknownEventActivity::class.java)
            return
        }

        setTitle(currentEvent.title)

        var themeService = ThemeService(this)

        // Both outcomes continue to performNormalStartup, so a failed theme download never blocks
        // launching.
        themeService.setServiceDelegate(object : ServiceDelegate {

            override fun serviceFinished(service: AbstractService) {
                performNormalStartup()
            }

            override fun serviceFailed(service: AbstractService, message: String) {
                performNormalStartup()
            }

            override fun serviceProgress(service: AbstractService, progress: Int) {

            }
        })

        // non-default theme exists, check for updates
        if(currentEvent.priority > 0) {

            themeService.downloadTheme(currentEvent)
        }
        else {
            performNormalStartup()
        }
    }

    private fun makeNextIntent(activity : Class<*>) : Intent {
        val intent = Intent(this, activity)

        // NEW_TASK with CLEAR_TASK clears the current task before the next screen starts, so back
        // from it does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_TASK_ON_HOME




        return intent
    }

    private fun replaceWithActivity(intent : Intent) {

        var options = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out)
        var startupOptions = options.toBundle()

        try {
            // finish runs only if startActivity does not throw. An IllegalArgumentException is
            // swallowed and leaves this screen open.
            startActivity(intent, startupOptions)

            finish()
        } catch (e : IllegalArgumentException) {
            return
        }
    }

    fun startNextActivity(activity : Class<*>) {
        var intent = makeNextIntent(activity)

        replaceWithActivity(intent)
    }

    fun performNormalStartup() {
        // check for enabled SSO config
        var ssoConfigList = ThemeService(MyApp.applicationContext()).getCurrentTheme().ssoConfigs
        // SSO counts as enabled when the list exists and its first entry is non-null. Example: an
        // empty list gives null from firstOrNull and falls through to the login count check.
        if(null != ssoConfigList) {
            if(null != ssoConfigList.firstOrNull())
            {
                startNextActivity(LoginActivity::class.java)
                return
            }
        }

        // user has logged in before
        var loginCount = UserService(this).numLogins

        if(loginCount > 0) {
            startNextActivity(LoginActivity::class.java)
            return
        }
        else {
            // Reached only with no SSO and no recorded logins: account settings opens flagged as
            // both a registration and the launch screen.
            var intent = makeNextIntent(AccountSettingsActivity::class.java)
            intent.putExtra("IsRegistration", true)
            intent.putExtra("IsLaunchScreen", true)
            replaceWithActivity(intent)
        }


    }

    companion object {

        private val TAG = MainActivity::class.java.getSimpleName()

    }

}
