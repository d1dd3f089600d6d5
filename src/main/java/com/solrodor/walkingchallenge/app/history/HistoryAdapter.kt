/*
 * Adapts StepSums to a two-line list and reverses the order, so row 0 is the latest day. Every
 * lookup goes through sumsIndex, so the count, the item and the view all agree on that mapping.
 */
package com.solrodor.walkingchallenge.app.history

import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.solrodor.helpers.Formatters
import com.solrodor.services.stepsblock.StepSums

/**
 * The days of the sums as a list, the latest day first: date and steps.
 */
class HistoryAdapter(private val activity: FragmentActivity?, private val sums: StepSums) : BaseAdapter() {

    override fun getCount(): Int {
        return sums.size()
    }

    // the latest day is the last of the sums
    private fun sumsIndex(position: Int): Int {
        // With 7 days, position 0 maps to index 6 and position 6 maps to index 0.
        return sums.size() - 1 - position
    }

    override fun getItem(position: Int): Any {
        return sums.getCount(sumsIndex(position))
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are refilled. New rows inflate from the activity or, when it is null, from
        // the parent's context.
        val view = convertView
                ?: LayoutInflater.from(activity ?: parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        val index = sumsIndex(position)
        view.findViewById<TextView>(android.R.id.text1).text = Formatters.dateFormatter().format(sums.getDay(index))
        view.findViewById<TextView>(android.R.id.text2).text = Formatters.stepsFormatter().format(sums.getCount(index)) + " steps"
        return view
    }
}
