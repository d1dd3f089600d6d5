package com.solrodor.model

import android.util.Log
import com.solrodor.walkingchallenge.app.MyApp
import java.sql.SQLException

/**
 * Checks the stored model after a login and logs what disagrees. It changes nothing.
 */
object ModelAuditor {

    private val TAG = ModelAuditor::class.java.simpleName

    private val model: HekaModel
        get() = ModelManager.getInstance(MyApp.applicationContext()).model

    /**
     * One user is stored, its attendance has its event, and every ticket links to its code.
     */
    fun audit() {
        try {
            val users = model.userDao.queryForAll()
            if (users.size != 1) {
                Log.w(TAG, "Expected one stored user, found ${users.size}")
            }
            val attendance = users.firstOrNull()?.activeAttendance
            if (attendance != null && attendance.event == null) {
                Log.w(TAG, "Attendance ${attendance.id} has no event")
            }
            for (ticket in model.ticketDao.queryForAll()) {
                if (ticket.ticketCode == null) {
                    Log.w(TAG, "Ticket ${ticket.id} is not linked to a ticket code")
                }
            }
        } catch (e: SQLException) {
            Log.e(TAG, "Model audit failed", e)
        }
    }

    /**
     * Compares the server's step total with the sum of the stored step blocks.
     */
    fun auditSteps(serverSteps: Int) {
        try {
            val localSteps = model.stepsBlockDao.queryForAll().sumOf { it.count }
            if (localSteps != serverSteps) {
                Log.w(TAG, "Stored steps $localSteps differ from the server's $serverSteps")
            }
        } catch (e: SQLException) {
            Log.e(TAG, "Steps audit failed", e)
        }
    }
}
