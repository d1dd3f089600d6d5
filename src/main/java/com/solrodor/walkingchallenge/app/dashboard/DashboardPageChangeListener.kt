/*
 * Connects the day pager to the trend graph. Each selected page position is passed unchanged as
 * the bar index to the graph, which is found among the fragment's child fragments. Scroll and
 * scroll-state events are ignored.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.support.v4.view.ViewPager

import com.solrodor.walkingchallenge.app.R

/**
 * Keeps the trend graph on the day that the pager shows.
 */
class DashboardPageChangeListener(private val fragment: DashboardActivityFragment) : ViewPager.OnPageChangeListener {

    override fun onPageSelected(position: Int) {
        // The as? cast gives null when the graph is absent, and then nothing happens.
        val graph = fragment.childFragmentManager.findFragmentById(R.id.historyGraph) as? HistoryGraphFragment
        graph?.highlightAndShow(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
