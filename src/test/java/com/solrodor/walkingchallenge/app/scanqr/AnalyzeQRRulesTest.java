/*
 * Checks each outcome of AnalyzeQRService.analyzeCodeOffline against the table in three passes.
 * First, rows with a max are seeded as ticket codes of the event WALK. After login, each row's
 * earlier grants are written straight into the local ticket store. Only then is each code analysed
 * and its result turned into a string for comparison.
 */
package com.solrodor.walkingchallenge.app.scanqr;

import com.solrodor.model.ModelManager;
import com.solrodor.model.Ticket;
import com.solrodor.model.TicketCodeType;
import com.solrodor.services.qr.AnalyzeQRService;
import com.solrodor.services.ticket.TicketService;
import com.solrodor.walkingchallenge.app.R;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The rules of AnalyzeQRService.analyzeCodeOffline, one row each. */
public class AnalyzeQRRulesTest extends ScanTestCase {

    // code, max, throttle minutes, daily max, boosters, hashtag, earlier grants (minutes ago), outcome
    private static final Object[][] RULES = {
            {"UNKNOWN", null, null, null, null, null, new int[]{}, R.string.error_invalid_code},
            {"MAX", 1, 0, 9, null, null, new int[]{0}, R.string.error_code_already_scanned},
            {"THROTTLE", 9, 60, 9, null, null, new int[]{50}, R.string.error_only_one_code_tal},
            {"DAILY", 9, 0, 2, null, null, new int[]{0, 0}, R.string.error_max_scan_reached},
            {"BOOSTED", 9, 0, 9, "5,10,20", null, new int[]{0}, "Regular 10"},
            {"BOOSTS-USED", 9, 0, 9, "5", null, new int[]{0}, R.string.error_all_boosts_received},
            {"BAD-BOOSTER", 9, 0, 9, "5,x", null, new int[]{0}, R.string.error_please_contact_support},
            {"TWEET", 9, 0, 9, "3", "walk", new int[]{}, "Twitter 3"},
    };

    @Test
    public void eachRuleOfAnalyzeCodeOffline() throws Exception {
        backend.addEvent("Walk", "WALK", 0, null);
        for (Object[] rule : RULES) {
            // The UNKNOWN row has no max, so it is never seeded and stays unknown; the int casts
            // below would fail on its nulls.
            if (rule[1] != null) {
                backend.addTicketCode("WALK", (String) rule[0], "Name", "Descr", 1, (int) rule[1], (int) rule[2],
                        (int) rule[3], (String) rule[4], null, (String) rule[5]);
            }
        }
        login();
        TicketService tickets = new TicketService(app);
        for (Object[] rule : RULES) {
            // THROTTLE's grant 50 minutes ago falls inside its 60-minute throttle, and DAILY's two
            // grants made now reach its daily max of 2.
            for (int minutesAgo : (int[]) rule[6]) {
                Ticket ticket = new Ticket();
                // The long literal keeps the arithmetic in long: 50 minutes puts the grant
                // 3,000,000 ms before now.
                ticket.setGrantTime(new Date(System.currentTimeMillis() - minutesAgo * 60_000L));
                ticket.setTicketCode(tickets.findTicketCodeByCode((String) rule[0]));
                // Takes the attendance of the logged-in user, which is why grants are written only
                // after login.
                ticket.setAttendance(tickets.getAttendance());
                ModelManager.getInstance(app).getModel().getTicketDao().create(ticket);
            }
        }

        for (Object[] rule : RULES) {
            // A resource id is resolved to its text; a plain string is compared as it is.
            Object expected = rule[7] instanceof Integer ? app.getString((Integer) rule[7]) : rule[7];
            TicketCodeType result = new AnalyzeQRService(app).analyzeCodeOffline((String) rule[0]).getTicketCodeType();
            assertEquals((String) rule[0], expected, outcome(result));
        }
    }

    private static String outcome(TicketCodeType type) {
        if (type instanceof TicketCodeType.Error) return ((TicketCodeType.Error) type).getMessage();
        if (type instanceof TicketCodeType.Twitter) return "Twitter " + ((TicketCodeType.Twitter) type).getBooster();
        // Any other type fails here with a ClassCastException. BOOSTED, with boosters "5,10,20"
        // and one earlier grant, expects "Regular 10".
        return "Regular " + ((TicketCodeType.Regular) type).getBooster();
    }
}
