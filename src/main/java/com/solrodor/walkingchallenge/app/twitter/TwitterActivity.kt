package com.solrodor.walkingchallenge.app.twitter

import android.os.Bundle
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Hosts the tweet screen; the fragment reads what to tweet from here. The booster itself is
 * granted later by NotifyTweetCompleteActivity.
 */
class TwitterActivity : ThemeableActivity() {

    var twitterHandle: String? = null
    var twitterHashtag: String? = null
    var twitterText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twitter)

        twitterHandle = intent.getStringExtra("twitterHandle")
        twitterHashtag = intent.getStringExtra("twitterHashtag")
        twitterText = intent.getStringExtra("twitterText")

        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, TwitterActivityFragment())
                    .commitNow()
        }
    }
}
