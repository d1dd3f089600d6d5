/*
 * Tests TicketService uploading locally created tickets to the fake backend. A ticket for a known
 * code is accepted and takes the server's id, and a ticket for an unknown code is removed locally.
 * A later login stores the server's tickets linked to their ticket code. login runs a real login
 * through LoginCallback and treats the next started activity as the sign that it finished.
 */
package com.solrodor.services.ticket;

import com.solrodor.AppTestCase;
import com.solrodor.model.ModelManager;
import com.solrodor.model.Ticket;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.walkingchallenge.app.BluetoothActivity;
import com.solrodor.walkingchallenge.app.LoginCallback;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TicketUploadTest extends AppTestCase {

    private void login() throws Exception {
        User user = new User();
        user.setEmail("ann@example.com");
        user.setPassword("secret");
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ModelManager.getInstance(app).getRest().getRestSession().login(new LoginRequest(user), new LoginCallback(activity, null));
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
    }

    /**
     * Builds a ticket that is not yet synced, with the current grant time, value 5 and the
     * service's attendance. The test calls this only after login.
     */
    private void unsyncedTicket(TicketService service, int ticketCodeId) {
        Ticket ticket = new Ticket();
        ticket.setGrantTime(new Date());
        ticket.setValue(5);
        ticket.setTicketCodeId(ticketCodeId);
        ticket.setAttendance(service.getAttendance());
        service.createTicket(ticket);
    }

    @Test
    public void acceptedTicketGetsItsIdRejectedOneIsDroppedAndLoginLinksTheCode() throws Exception {
        backend.addEvent("Spring walk", "SPRING", 0, null);
        int water = backend.addTicketCode("SPRING", "QR1", "Water", "Drink water", 5, 3, 60, 2, null, null, null);
        backend.addUser("ann@example.com", "secret", "Ann", null, "SPRING");
        TicketService service = new TicketService(app);
        assertEquals(0, service.getTicketCount());  // no user yet
        login();

        unsyncedTicket(service, water);
        // Both tickets are queued before the single sync call below.
        unsyncedTicket(service, water + 100);  // a code the server doesn't know: 404
        service.syncUnsynchronizedTickets();
        // The unsynced list empties in two ways: the accepted ticket is marked synced, and the
        // rejected one is deleted.
        waitFor(() -> service.findUnsynchronizedTickets().isEmpty());
        assertEquals(1, backend.tickets("ann@example.com").size());
        // After the rejected ticket is dropped, only one row is left, and its local id must equal
        // the id the server assigned.
        Ticket kept = ModelManager.getInstance(app).getModel().getTicketDao().queryForAll().get(0);
        assertEquals(backend.tickets("ann@example.com").get(0).get("id").getAsInt(), kept.getId());

        // a later login stores the server's tickets linked to their codes
        login();
        // The code is looked up by the string "QR1" that was given to addTicketCode, and it now
        // holds the one ticket downloaded at login.
        assertEquals(1, service.findTicketCodeByCode("QR1").getTickets().size());
    }
}
