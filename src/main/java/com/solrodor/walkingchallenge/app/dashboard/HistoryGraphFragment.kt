/*
 * Draws the step sums as a row of bar columns inside a horizontal scroll view and reports to a
 * host activity. The activity becomes the delegate on attach, hears ready once the view exists and
 * hears onTap on any column. Both new sums and a new highlight rebuild every column through
 * drawBars. Before onCreateView that call does nothing, and onCreateView then draws whatever was
 * set in the meantime.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.solrodor.services.stepsblock.StepSums
import com.solrodor.walkingchallenge.app.R

/**
 * The trend: one bar per day, its height relative to the best day. The highlighted day has its
 * own colour and is scrolled into view.
 */
class HistoryGraphFragment : Fragment() {

    companion object {
        private const val BAR_WIDTH_DP = 16
        private const val BAR_MARGIN_DP = 2
        private val BAR_COLOR = Color.parseColor("#9E9E9E")
        private val HIGHLIGHT_COLOR = Color.parseColor("#5EB0CC")
    }

    private var delegate: HistoryGraphFragmentDelegate? = null
    private var scroll: HorizontalScrollView? = null
    private var bars: LinearLayout? = null
    private var sums = StepSums()
    /**
     * The value -1 matches no index, so no bar is highlighted until highlightAndShow is called.
     */
    private var highlighted = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history_graph, container, false)
        scroll = view.findViewById(R.id.graphScroll)
        bars = view.findViewById(R.id.graphBars)
        drawBars()
        // This runs after the views are found and drawn, so the delegate can already set sums or a
        // highlight here.
        delegate?.ready(this)
        return view
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // This is null when the activity does not implement the delegate interface, and the
        // callbacks are then skipped.
        delegate = activity as? HistoryGraphFragmentDelegate
    }

    override fun onDetach() {
        super.onDetach()
        delegate = null
    }

    fun setStepSums(sums: StepSums) {
        this.sums = sums
        drawBars()
    }

    fun highlightAndShow(index: Int) {
        highlighted = index
        drawBars()
        // An index past the last bar keeps the highlight but scrolls nowhere.
        val bar = bars?.getChildAt(index) ?: return
        // The columns were just recreated and have no position until they are laid out, so the
        // scroll is posted and bar.left is read when it runs.
        scroll?.post { scroll?.smoothScrollTo(bar.left, 0) }
    }

    private fun drawBars() {
        val bars = this.bars ?: return
        bars.removeAllViews()
        // Starting at 1 keeps the weights valid when every day is 0: each column is then all
        // space.
        var max = 1
        for (i in 0 until sums.size()) {
            max = Math.max(max, sums.getCount(i))
        }
        val context = bars.context
        val density = context.resources.displayMetrics.density
        for (i in 0 until sums.size()) {
            // a bar is an empty top part and a coloured bottom part, weighted by the steps
            val column = LinearLayout(context)
            column.orientation = LinearLayout.VERTICAL
            val params = LinearLayout.LayoutParams((BAR_WIDTH_DP * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            params.setMargins((BAR_MARGIN_DP * density).toInt(), 0, (BAR_MARGIN_DP * density).toInt(), 0)
            column.layoutParams = params

            val steps = sums.getCount(i)
            val space = View(context)
            // The weights split the column height. With a best day of 8000 and a day of 2000
            // steps, space weighs 6000 and bar 2000, so the bar fills a quarter of the height.
            space.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (max - steps).toFloat())
            val bar = View(context)
            bar.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, steps.toFloat())
            bar.setBackgroundColor(if (i == highlighted) HIGHLIGHT_COLOR else BAR_COLOR)
            column.addView(space)
            column.addView(bar)
            // The callback carries only the fragment, not the tapped day.
            column.setOnClickListener { delegate?.onTap(this) }
            bars.addView(column)
        }
    }

    interface HistoryGraphFragmentDelegate {
        fun ready(fragment: HistoryGraphFragment)
        fun onTap(fragment: HistoryGraphFragment)
    }
}
