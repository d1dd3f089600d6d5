/*
 * Robolectric test that a message pushed by the backend while the dashboard is in front is saved
 * to the local message table and shown as a dialog fragment tagged "MESSAGE", and that the
 * dashboard's socket closes when it pauses.
 */
package com.solrodor.services;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.solrodor.AppTestCase;
import com.solrodor.model.Message;
import com.solrodor.model.ModelManager;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LiveMessageTest extends AppTestCase {

    @Test
    public void pushedMessageIsStoredAndShownWhileTheDashboardIsInFront() throws Exception {
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The push is sent only after the dashboard has exactly one socket open, so the message
        // has a connection to arrive on.
        waitFor(() -> backend.openSockets() == 1);

        backend.pushMessage("Well done", "Keep walking");
        FragmentManager fragments = dashboard.get().getSupportFragmentManager();
        waitFor(() -> fragments.findFragmentByTag("MESSAGE") != null);
        assertTrue(((DialogFragment) fragments.findFragmentByTag("MESSAGE")).getDialog().isShowing());
        // Exactly one stored row is expected, so one push makes one message entry.
        List<Message> stored = ModelManager.getInstance(app).getModel().getMessageDao().queryForAll();
        assertEquals(1, stored.size());
        assertEquals("Well done", stored.get(0).getTitle());

        // Pausing the dashboard is enough to bring the open socket count back to zero.
        dashboard.pause();
        waitFor(() -> backend.openSockets() == 0);
    }
}
