/*
 * Shows the challenge profile screen by hosting ChallengeProfileFragment in the activity's
 * container.
 */
package com.solrodor.walkingchallenge.app

import android.os.Bundle
import com.solrodor.walkingchallenge.app.ui.challengeprofile.ChallengeProfileFragment

class ChallengeProfileActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.challenge_profile_activity)
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so the replace is skipped.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, ChallengeProfileFragment.newInstance())
                    .commitNow()
        }
    }

}
