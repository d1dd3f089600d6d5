/*
 * Keeps the current user's tickets and ticket codes in the local database and pushes tickets to
 * the server. Tickets are created locally first, and a row whose id column is 0 counts as not yet
 * on the server. syncUnsynchronizedTickets loads those rows and hands each one to
 * createTicketOnServer, which sends it without waiting. When the server answers, the callback
 * writes the server's id and the current attendance back into the row, or deletes the row on a
 * 404. Each outcome is reported to the delegate, if one is set.
 */
package com.solrodor.services.ticket;

import android.content.Context;
import android.util.Log;

import com.solrodor.model.Attendance;
import com.solrodor.model.Event;
import com.solrodor.model.HekaModel;
import com.solrodor.model.Ticket;
import com.solrodor.model.TicketCode;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestTicket;
import com.solrodor.services.AbstractService;
import com.solrodor.services.user.UserService;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TicketService extends AbstractService {

    private static final String TAG = TicketService.class.getSimpleName();
    private UserService userService;

    public TicketService(Context context) {
        super(context);
        userService = new UserService(context);
    }

    /**
     * Null when there is no current user; otherwise whatever the user reports as the active
     * attendance, which may itself be null.
     */
    public Attendance getAttendance() {
        User user = userService.getCurrentUser();
        if (user == null) return null;
        return user.getActiveAttendance();
    }

    public int getTicketCount() {
        // Zero when there is no current user with an active attendance.
        Attendance attendance = getAttendance();
        return attendance == null ? 0 : attendance.getTickets().size();
    }

    /**
     * The delete builder has no where clause, so the prepared statement removes every ticket row.
     * It returns false and logs if the database throws.
     */
    public boolean deleteAllTickets() {
        HekaModel model = getModel();

        DeleteBuilder<Ticket, Integer> delete = model.getTicketDao().deleteBuilder();
        try {
            model.getTicketDao().delete(delete.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "Ticket delete all error", e);
            return false;
        }

        return true;
    }

    /**
     * Like deleteAllTickets, but for the ticket code table.
     */
    public boolean deleteAllTicketCodes() {
        HekaModel model = getModel();

        DeleteBuilder<TicketCode, Integer> delete = model.getTicketCodeDao().deleteBuilder();
        try {
            model.getTicketCodeDao().delete(delete.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "TicketCode delete all error", e);
            return false;
        }

        return true;
    }

    /**
     * Finds the first ticket code whose code matches and whose event_id equals the local id of the
     * active attendance's event. It returns null when there is no attendance or event, when
     * nothing matches, or when the query throws. The strings "code" and "event_id" must match the
     * column names the DAO uses.
     */
    public TicketCode findTicketCodeByCode(String code) {
        Attendance attendance = getAttendance();
        if (attendance == null) return null;

        Event event = attendance.getEvent();
        if (event == null) return null;

        QueryBuilder<TicketCode, Integer> qb = getModel().getTicketCodeDao().queryBuilder();
        Where<TicketCode, Integer> where = qb.where();

        TicketCode t = null;
        try {
            where.eq("code", code).and().eq("event_id", event.getLocalId());
            t = qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "findTicketCodeByCode SQL error", e);
            return null;
        }

        return t;
    }

    /**
     * Inserts the ticket and returns the same object on success, or null if the insert throws.
     */
    public Ticket createTicket(Ticket t) {
        try {
            getModel().getTicketDao().create(t);
        } catch (SQLException e) {
            Log.e(TAG, "createTicket SQL error", e);
            return null;
        }

        return t;
    }

    /**
     * The attendance check only decides whether to query at all. The query returns every ticket
     * whose id column is 0, not only those of this attendance. It returns null with no attendance
     * or on a SQL error.
     */
    public List<Ticket> findUnsynchronizedTickets() {
        if (getAttendance() == null) return null;

        QueryBuilder<Ticket, Integer> qb = getModel().getTicketDao().queryBuilder();
        Where<Ticket, Integer> where = qb.where();

        List<Ticket> tickets = null;
        try {
            where.eq("id", 0);
            tickets = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "findUnsychronizedTickets SQL error", e);
            return null;
        }

        return tickets;
    }

    /**
     * Starts one asynchronous server call per ticket and returns before any of them finish. The
     * delegate therefore gets one finished or failed call per ticket, in no set order. The counter
     * only numbers the log lines: with 3 tickets they read 1 of 3, 2 of 3, 3 of 3.
     */
    public void syncUnsynchronizedTickets() {
        List<Ticket> tickets = findUnsynchronizedTickets();
        if (tickets != null) {
            int total = tickets.size();
            Log.d(TAG, "synchronizing " + total + " tickets");
            int i = 1;
            for (Ticket t : tickets) {
                Log.v(TAG, "synchronizing ticket " + i + " of " + total);
                createTicketOnServer(t);
                i++;
            }
        }
    }

    /**
     * Copies only the grant time, value, booster and ticket code id into the request; the server's
     * reply decides the ticket's id.
     */
    public void createTicketOnServer(final Ticket ticket) {
        RestTicket restTicket = getRest().getRestTicket();

        RestTicket.TicketUpdate updateTicket = new RestTicket.TicketUpdate();
        updateTicket.grantTime = ticket.getGrantTime();
        updateTicket.value = ticket.getValue();
        updateTicket.booster = ticket.getBooster();
        updateTicket.ticketCodeId = ticket.getTicketCodeId();

        RestTicket.UpdateWrapper wrapper = new RestTicket.UpdateWrapper(updateTicket);
        restTicket.create(wrapper, new Callback<RestTicket.Wrapper>() {
            @Override
            public void success(RestTicket.Wrapper wrapper, Response response) {
                try {
                    // Setting the server id makes the row no longer match the id = 0 query, so it
                    // is not sent again on the next sync.
                    ticket.setAttendance(getAttendance());
                    ticket.setId(wrapper.ticket.getId());
                    getModel().getTicketDao().update(ticket);
                    if (getDelegate() != null) getDelegate().serviceFinished(TicketService.this);
                } catch (SQLException e) {
                    Log.e(TAG, "Ticket not updated in local DB", e);
                    if (getDelegate() != null) getDelegate().serviceFailed(TicketService.this,
                            "Ticket sync succeeded on server, but failed to update locally");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "REST call failed: " + error);

                // A 404 from the server means the ticket was rejected; drop the local copy.
                if (error.getResponse() != null && error.getResponse().getStatus() == 404) {
                    try {
                        Log.v(TAG, "Deleting ticket rejected by server");
                        getModel().getTicketDao().delete(ticket);
                    } catch (SQLException e) {
                        Log.e(TAG, "Ticket delete failed", e);
                    }
                }

                if (getDelegate() != null) getDelegate().serviceFailed(TicketService.this,
                        "Ticket sync failed");
            }
        });
    }
}
