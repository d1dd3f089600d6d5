package com.solrodor.model

import android.util.Log
import com.solrodor.services.ticket.TicketService
import com.solrodor.walkingchallenge.app.MyApp
import java.util.Date

/**
 * Turns an accepted scan into a ticket and into the text shown to the user.
 */
class TicketCodeAnalysis {

    /**
     * Stores a ticket of the code for the attendance and sends it to the server. An Error grants
     * nothing and gives null, as does a ticket that could not be stored.
     */
    fun createTicket(ticketCode: TicketCodeType, attendance: Attendance?): Ticket? {
        val (code, booster) = when (ticketCode) {
            is TicketCodeType.Regular -> Pair(ticketCode.ticketCode, ticketCode.booster)
            is TicketCodeType.Twitter -> Pair(ticketCode.ticketCode, ticketCode.booster)
            is TicketCodeType.Error -> return null
        }
        val ticket = Ticket()
        ticket.grantTime = Date()
        ticket.value = code.value
        ticket.booster = booster
        ticket.attendance = attendance
        ticket.ticketCode = code
        ticket.ticketCodeId = code.id

        val ticketService = TicketService(MyApp.applicationContext())
        if (ticketService.createTicket(ticket) == null) {
            Log.e(TAG, "Ticket of code ${code.id} could not be stored")
            return null
        }
        // The server's answer arrives later; until then the ticket keeps id 0 and a later sync
        // sends it again.
        ticketService.createTicketOnServer(ticket)
        return ticket
    }

    /**
     * The text shown after a scan: the tickets earned and, if any, the booster.
     */
    fun scanMessage(t: TicketCodeType.Regular): String? {
        val value = t.ticketCode.value
        val earned = "You earned $value " + (if (value == 1) "ticket" else "tickets")
        return if (t.booster != null) "$earned and a booster of ${t.booster}." else "$earned."
    }

    companion object {
        private val TAG = TicketCodeAnalysis::class.java.simpleName
    }
}
