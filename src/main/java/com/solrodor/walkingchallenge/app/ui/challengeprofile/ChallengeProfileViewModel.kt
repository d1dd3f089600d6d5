/*
 * Empty ViewModel for the challenge profile screen, holding no state.
 */
package com.solrodor.walkingchallenge.app.ui.challengeprofile

import android.arch.lifecycle.ViewModel

class ChallengeProfileViewModel : ViewModel() {

}
