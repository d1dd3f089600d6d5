package com.solrodor.walkingchallenge.app.dashboard

import android.content.Intent
import android.support.v4.app.FragmentActivity

import com.solrodor.helpers.Dialogs
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity

/**
 * Answer to "There is no tracker paired": OK opens the tracker pairing.
 */
class PairTrackerDelegate(private val activity: FragmentActivity, private val fragment: DashboardActivityFragment) : Dialogs.DialogDelegate {

    override fun onOk() {
        fragment.startActivity(Intent(activity, ChooseTrackerActivity::class.java))
    }

    override fun onCancel() {
    }
}
