/*
 * Drives event selection in one pass. onCreate wires a delegate into an EventService and starts
 * the download. The delegate either lists the events or shows the failure, both in the status text
 * and in an error dialog. The list shows titles in the order of the events list, so a tapped
 * position indexes that same list. A tap marks that event current and restarts at MainActivity in
 * a new task.
 */
package com.solrodor.walkingchallenge.app.eventselection

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.solrodor.helpers.Dialogs
import com.solrodor.model.Event
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ServiceDelegate
import com.solrodor.walkingchallenge.app.MainActivity
import com.solrodor.walkingchallenge.app.R

/**
 * Shown when no event is current: downloads the events, lists them by title and makes the one
 * chosen current, then starts over through MainActivity.
 */
class UnknownEventActivity : AppCompatActivity() {

    private lateinit var message: TextView
    private lateinit var eventList: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unknown_event)
        setTitle("Choose your Challenge")

        message = findViewById(R.id.eventMessage)
        eventList = findViewById(R.id.eventList)
        message.text = "Loading challenges…"

        val eventService = EventService(this)
        // The delegate is set before downloadEvents, so the outcome reaches it.
        eventService.setServiceDelegate(object : ServiceDelegate {
            override fun serviceFinished(service: AbstractService) {
                // A null event list is handled as empty and shows the no-challenge message.
                showEvents(eventService.allEvents ?: emptyList())
            }

            override fun serviceFailed(service: AbstractService, message: String?) {
                this@UnknownEventActivity.message.text = message
                Dialogs.ErrorDialog()
                        .setErrorMessage("Challenges", message, false)
                        .show(supportFragmentManager, "EVENTS_ERROR")
            }

            override fun serviceProgress(service: AbstractService, progress: Int) {
            }
        })
        eventService.downloadEvents()
    }

    private fun showEvents(events: List<Event>) {
        message.text = if (events.isEmpty()) "No challenge is open at the moment" else "Choose your challenge"
        eventList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, events.map { it.title })
        eventList.setOnItemClickListener { _, _, position, _ ->
            EventService(this).makeCurrent(events[position])

            // Start over, so that the chosen event's theme and login routing apply.
            val intent = Intent(this, MainActivity::class.java)
            // Clearing the task removes this activity and every other one in the task, so back
            // cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
