package com.solrodor.services.ticket;

import com.solrodor.AppTestCase;
import com.solrodor.model.ModelManager;
import com.solrodor.model.Ticket;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.model.rest.LoginResponse;
import com.solrodor.walkingchallenge.app.BluetoothActivity;
import com.solrodor.walkingchallenge.app.LoginCallback;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TicketUploadTest extends AppTestCase {

    private void login(String email, Callback<LoginResponse> callback) {
        User user = new User();
        user.setEmail(email);
        user.setPassword("secret");
        ModelManager.getInstance(app).getRest().getRestSession().login(new LoginRequest(user), callback);
    }

    private Ticket unsyncedTicket(TicketService service) {
        Ticket ticket = new Ticket();
        ticket.setGrantTime(new Date());
        ticket.setValue(5);
        ticket.setAttendance(service.getAttendance());
        return service.createTicket(ticket);
    }

    @Test
    public void acceptedTicketGetsItsIdAndRejectedOneIsDropped() throws Exception {
        backend.addEvent("Spring walk", "SPRING", 0, null);
        backend.addUser("ann@example.com", "secret", "Ann", null, "SPRING");
        backend.addUser("bob@example.com", "secret", "Bob", null, null);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        login("ann@example.com", new LoginCallback(activity, null));
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        TicketService service = new TicketService(app);

        unsyncedTicket(service);
        service.syncUnsynchronizedTickets();
        waitFor(() -> service.findUnsynchronizedTickets().isEmpty());
        assertEquals(1, backend.tickets("ann@example.com").size());

        // the session moves to a user without an attendance: the server answers 404
        boolean[] switched = {false};
        login("bob@example.com", new Callback<LoginResponse>() {
            public void success(LoginResponse r, Response response) { switched[0] = true; }
            public void failure(RetrofitError error) { throw error; }
        });
        waitFor(() -> switched[0]);
        unsyncedTicket(service);
        service.syncUnsynchronizedTickets();
        waitFor(() -> service.findUnsynchronizedTickets().isEmpty());
        assertEquals(1, ModelManager.getInstance(app).getModel().getTicketDao().countOf());
        assertEquals(backend.tickets("ann@example.com").get(0).get("id").getAsInt(),
                ModelManager.getInstance(app).getModel().getTicketDao().queryForAll().get(0).getId());
    }
}
