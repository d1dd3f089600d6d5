package com.solrodor.model.rest;

import com.solrodor.model.Ticket;

import java.util.Date;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface RestTicket {

    // A 404 means the server rejected the ticket.
    @POST("/tickets")
    void create(@Body UpdateWrapper wrapper, Callback<Wrapper> callback);

    /**
     * The ticket as sent: only what the server needs.
     */
    class TicketUpdate {
        public Date grantTime;
        public int value;
        public Integer booster;
        public int ticketCodeId;
    }

    /**
     * Request body {"ticket": {grant_time, value, booster, ticket_code_id}}.
     */
    class UpdateWrapper {
        public TicketUpdate ticket;

        public UpdateWrapper(TicketUpdate ticket) {
            this.ticket = ticket;
        }
    }

    /**
     * Response body {"ticket": {id, ...}}.
     */
    class Wrapper {
        public Ticket ticket;
    }
}
