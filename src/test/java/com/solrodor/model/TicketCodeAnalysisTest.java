package com.solrodor.model;

import com.google.gson.JsonObject;
import com.solrodor.AppTestCase;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.services.ticket.TicketService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.LoginCallback;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TicketCodeAnalysisTest extends AppTestCase {

    @Test
    public void createTicketStoresItLinkedAndSendsIt() throws Exception {
        backend.addEvent("Walk", "WALK", 0, null);
        backend.addTicketCode("WALK", "QR1", "Water", "Drink water", 5, 3, 60, 1, "2,4", null, null);
        backend.addUser("ann@example.com", "secret", "Ann", null, "WALK");
        User login = new User();
        login.setEmail("ann@example.com");
        login.setPassword("secret");
        ModelManager.getInstance(app).getRest().getRestSession().login(new LoginRequest(login), new LoginCallback(null, null) {
            @Override
            public void gotoNextActivity(User user) {
                // no screen to leave (with no activity the base class fails on its Intent)
            }
        });
        UserService users = new UserService(app);
        waitFor(() -> users.getCurrentUser() != null);

        Attendance attendance = users.getCurrentUser().getActiveAttendance();
        TicketCode code = new TicketService(app).findTicketCodeByCode("QR1");
        TicketCodeAnalysis analysis = new TicketCodeAnalysis();
        Ticket ticket = analysis.createTicket(new TicketCodeType.Regular(code, 2), attendance);

        Ticket stored = ModelManager.getInstance(app).getModel().getTicketDao().queryForId(ticket.getLocalId());
        assertEquals(attendance.getLocalId(), stored.getAttendance().getLocalId());
        assertEquals(code.getLocalId(), stored.getTicketCode().getLocalId());
        assertEquals(1, code.getTickets().size());

        waitFor(() -> backend.tickets("ann@example.com").size() == 1);
        JsonObject sent = backend.tickets("ann@example.com").get(0);
        assertEquals(5, sent.get("value").getAsInt());
        assertEquals(2, sent.get("booster").getAsInt());
        waitFor(() -> ticket.getId() != 0);
    }
}
