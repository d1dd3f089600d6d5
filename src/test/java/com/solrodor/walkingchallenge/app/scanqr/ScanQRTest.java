/*
 * Drives ScanQRActivity three ways against code QR1, which is seeded before each test: a QR
 * picture before the camera, a typed code, and a manual photo of a blank page. Both passing cases
 * must show a dialog naming 5 tickets and leave exactly one ticket. That ticket must be sent to
 * the backend and held locally as synchronized. The blank page must leave no ticket at all.
 */
package com.solrodor.walkingchallenge.app.scanqr;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.camerakit.CameraKitView;
import com.solrodor.model.ModelManager;
import com.solrodor.services.ticket.TicketService;
import com.solrodor.walkingchallenge.app.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanQRTest extends ScanTestCase {

    @Before
    public void seed() {
        backend.addEvent("Walk", "WALK", 0, null);
        // Same columns as in AnalyzeQRRulesTest: tickets 5, max 3, throttle 60 minutes, daily max
        // 2, and no boosters or hashtag.
        backend.addTicketCode("WALK", "QR1", "Water", "Drink water", 5, 3, 60, 2, null, null, null);
    }

    private AlertDialog shownDialog() throws Exception {
        // The dialog appears asynchronously, so this polls until the latest one exists and is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void assertTicketStoredAndSent() throws Exception {
        waitFor(() -> backend.tickets(EMAIL).size() == 1);
        // Synchronized means the local row is no longer pending; the count of 1 below shows the
        // row itself is kept.
        waitFor(() -> new TicketService(app).findUnsynchronizedTickets().isEmpty());
        assertEquals(1, ModelManager.getInstance(app).getModel().getTicketDao().countOf());
    }

    @Test
    public void qrCodeBeforeTheCameraGrantsItsTicket() throws Exception {
        CameraKitView.placeBeforeCamera(app, picture("QR1"));
        ScanQRActivity activity = openScanScreen(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));  // the scan interval
        // one scan loop, though both the screen and the camera start the preview listener
        assertEquals(1, ShadowLog.getLogsForTag("ScanQRActivityFragment").stream().filter(log -> log.msg.equals("Taking photo")).count());

        AlertDialog dialog = shownDialog();
        assertTrue(message(dialog), message(dialog).contains("5 tickets"));
        assertTicketStoredAndSent();
        // Confirming the dialog ends the scan screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void typedCodeGrantsItsTicket() throws Exception {
        ScanQRActivity activity = openScanScreen(true);
        ((TextView) activity.findViewById(R.id.ticketTextInput)).setText("QR1");
        activity.findViewById(R.id.submitButton).performClick();

        assertTrue(message(shownDialog()).contains("5 tickets"));
        assertTicketStoredAndSent();
    }

    @Test
    public void photoWithoutCodeReportsNone() throws Exception {
        // A white page, so the capture succeeds but holds no code.
        CameraKitView.placeBeforeCamera(app, picture(null));
        ScanQRActivity activity = openScanScreen(false);
        shadowOf(activity).clickMenuItem(1);  // "Take photo manually"
        activity.findViewById(R.id.photoButton).performClick();

        assertEquals("No QR code detected", message(shownDialog()));
        // Nothing is stored when no code is found.
        assertEquals(0, ModelManager.getInstance(app).getModel().getTicketDao().countOf());
    }
}
