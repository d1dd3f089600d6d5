/*
 * Pager adapter that creates a DailyStepsFragment for each position from the day and count at that
 * index of the current StepSums, which starts empty.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.solrodor.services.stepsblock.StepSums

/**
 * One DailyStepsFragment per day of the sums, oldest first.
 */
class DailyStepsPageAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm) {

    private var sums = StepSums()

    fun setStepSums(sums: StepSums) {
        this.sums = sums
        // Telling the pager that the data changed makes it read getCount and the pages again.
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        return DailyStepsFragment.newInstance(sums.getDay(position), sums.getCount(position))
    }

    override fun getCount(): Int {
        return sums.size()
    }
}
