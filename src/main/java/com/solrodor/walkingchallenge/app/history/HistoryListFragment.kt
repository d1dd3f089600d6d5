/*
 * Shows daily step sums in a list and tells the hosting activity when the list can be refreshed.
 * onAttach stores the activity as the delegate. onCreateView builds the adapter and list, then
 * calls the delegate's ready, after which refresh may replace the data.
 */
package com.solrodor.walkingchallenge.app.history

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.solrodor.services.stepsblock.StepSums
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R

class HistoryListFragment : Fragment() {

    private var delegate: HistoryListFragmentDelegate? = null
    private lateinit var adapter: HistoryAdapter
    private lateinit var listView: ListView

    fun refresh() {
        // If no sums are stored it returns early, so the current list stays. listView is lateinit,
        // so calling this before onCreateView throws.
        val sums = StepsBlockService(MyApp.applicationContext()).stepSumsByDay?.normalize() ?: return
        this.adapter = HistoryAdapter(activity, sums)
        listView.adapter = adapter

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        val sums = StepsBlockService(MyApp.applicationContext()).stepSumsByDay
        // With no sums the list starts empty; a later refresh fills it.
        adapter = HistoryAdapter(activity, sums?.normalize() ?: StepSums())
        listView = view.findViewById(R.id.steplist)
        listView.adapter = adapter

        // Called only after listView is assigned, so the delegate can call refresh at once.
        delegate?.ready(this)

        return view
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        try {
            // A null activity gives a null delegate. An activity that does not implement the
            // interface is rethrown with a clearer message.
            delegate = activity as HistoryListFragmentDelegate?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity!!.toString() + " must implement HistoryListFragmentDelegate")
        }

    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the detached activity, so later onCreateView calls skip ready
        // until the next attach.
        delegate = null
    }


    interface HistoryListFragmentDelegate {
        fun ready(fragment: HistoryListFragment)
    }

}
