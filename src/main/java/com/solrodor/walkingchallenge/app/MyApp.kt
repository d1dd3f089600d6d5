/*
 * Keeps a static reference to the running Application so any code can fetch the application
 * Context through applicationContext(). At startup it sets a log system property, initialises
 * MokoSupport, calls ZipThemeSeeder.seedToModel and initialises the Twitter SDK with debug
 * logging.
 */
package com.solrodor.walkingchallenge.app

import android.app.Application
import android.content.Context
import android.util.Log

import com.fitpolo.support.MokoSupport
import com.solrodor.helpers.ZipThemeSeeder
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig

class MyApp : Application() {

    init {
        // Set during construction, before onCreate, so applicationContext() works from onCreate
        // onwards. Calling it before the Application exists throws through the !! below.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        // Set before the other initialisation so it is in place when the later calls run.
        System.setProperty("log.tag.WebsocketService", "SUPPRESS");

        MokoSupport.getInstance().init(MyApp.applicationContext());

        ZipThemeSeeder(MyApp.applicationContext()).seedToModel()

        val config = TwitterConfig.Builder(this)
                .logger(DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                .debug(true)
                .build()
        Twitter.initialize(config)
    }


    companion object {

        private var instance: MyApp? = null

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }
}
