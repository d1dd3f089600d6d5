package com.solrodor.model

/**
 * Outcome of analysing a scanned code: an error, a code that grants tickets now, or a code that
 * grants them once a tweet is sent. booster is the extra value of this scan, if the code has one.
 */
sealed class TicketCodeType {
    class Error(val ticketCode: TicketCode?, val message: String) : TicketCodeType()
    class Regular(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class Twitter(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
}
