/*
 * Wraps one TicketCodeType result in a single object and adds no behaviour of its own.
 */
package com.solrodor.model

class TicketCodeEvent(val ticketCodeType: TicketCodeType)
