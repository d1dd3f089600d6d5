/*
 * Robolectric tests of StepTrackerService against the simulated band and the fake backend.
 * loginAndPair must run first in each test: it seeds an event, a user and 1,200 server steps for
 * today, and logs in through LoginCallback. It then simulates and pairs a band, connects it
 * through DeviceManager, and sets the activity and blocks fields that the later helpers use. run
 * gives a fresh service a delegate whose finish flag is polled, and any failure it reports becomes
 * an AssertionError. The tests check that day totals are trued up and uploaded, that intraday
 * blocks are stored as reported, and that time sync, pedometer stop and reset reach the band.
 */
package com.solrodor.services.sparkband;

import com.fitpolo.support.MokoSupport;
import com.google.gson.JsonObject;
import com.solrodor.AppTestCase;
import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.DeviceManager;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;
import com.solrodor.walkingchallenge.app.LoginCallback;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Band history through the given StepTrackerService, as the dashboard runs it once connected. */
public class StepSyncTest extends AppTestCase {

    private static final String ANN = "ann@example.com";
    private BluetoothActivity activity;
    private StepsBlockService blocks;

    /**
     * intraday is passed straight to simulateBand; the test that feeds addIntradaySteps passes
     * true, and the ones that use setDailySteps pass false.
     */
    private void loginAndPair(boolean intraday) throws Exception {
        backend.addEvent("Spring walk", "SPRING", 0, null);
        backend.addUser(ANN, "secret", "Ann", null, "SPRING");
        backend.addSteps(ANN, DateHelpers.startOfDay(new Date(), 0), 1200);
        activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        User user = new User();
        user.setEmail(ANN);
        user.setPassword("secret");
        ModelManager.getInstance(app).getRest().getRestSession()
                .login(new LoginRequest(user), new LoginCallback(activity, null));
        // The login is taken as finished once LoginCallback has started a next activity.
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);

        MokoSupport.simulateBand("SparkBand 7", "C0:FF:EE", intraday);
        // The scan callback pairs the band it is given; it returns null because, called from Java,
        // the Kotlin callback has to return its Unit result.
        DeviceManager.Companion.getInstance(app).scanForBand(band -> {
            new DeviceService(app).pairDevice(band);
            return null;
        });
        waitFor(() -> new DeviceService(app).getPairedDevice() != null);
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read, since captured locals must be effectively final.
        boolean[] connected = {false};
        // Progress and failure are ignored, so only connectSuccess ends the wait below.
        DeviceManager.Companion.getInstance(activity).connectIfNeeded(new DeviceManager.ConnectCallback() {
            public void connectSuccess(ConnectedDevice device) { connected[0] = true; }
            public void connectProgress(ConnectedDevice device, String message) { }
            public void connectFail(boolean notpaired, String message) { }
        });
        waitFor(() -> connected[0]);
        blocks = new StepsBlockService(app);
    }

    private void sync() throws Exception {
        run(StepTrackerService::extractStepHistory);
    }

    /**
     * Each call builds a new service on the paired activity. The call returns only after
     * serviceFinished has set the flag.
     */
    private void run(Consumer<StepTrackerService> operation) throws Exception {
        boolean[] done = {false};
        StepTrackerService service = new StepTrackerService(activity);
        service.setServiceDelegate(new ServiceDelegate() {
            public void serviceFinished(AbstractService s) { done[0] = true; }
            // A failure from the service is thrown as an AssertionError carrying the service's
            // message, instead of leaving the wait unfinished.
            public void serviceFailed(AbstractService s, String message) { throw new AssertionError(message); }
            public void serviceProgress(AbstractService s, int progress) { }
        });
        operation.accept(service);
        waitFor(() -> done[0]);
    }

    private List<StepsBlock> unsynced() {
        try {
            // Blocks whose synced column is false are the ones not yet uploaded; the SQLException
            // is wrapped so callers and lambdas need no throws clause.
            return ModelManager.getInstance(app).getModel().getStepsBlockDao().queryForEq("synced", false);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private Date lastSync() {
        // This throws a NullPointerException if no device is paired, because getPairedDevice()
        // would then return null.
        return new DeviceService(app).getPairedDevice().getLastSync();
    }

    @Test
    public void firstSyncTruesUpThenDeltaThenUploads() throws Exception {
        loginAndPair(false);
        // The second argument decides whether unsynced blocks are counted; with false, only the
        // 1,200 from the server count before any sync.
        assertEquals(1200, blocks.countStepsForDayUpTo(new Date(), false));
        MokoSupport.setDailySteps(new Date(), 5000);

        // The band reports 5,000 for today against 1,200 stored, so the delta stored is 5,000 −
        // 1,200 = 3,800.
        sync();
        // the server's 1200 stay, the band's day total is reached with one unsynced block
        assertEquals(5000, blocks.countStepsForDayUpTo(new Date(), true));
        assertEquals(1200, blocks.countStepsForDayUpTo(new Date(), false));
        Date firstSync = lastSync();

        // On the second sync only the 600-step rise from 5,000 to 5,600 is new.
        MokoSupport.setDailySteps(new Date(), 5600);
        sync();
        assertEquals(5600, blocks.countStepsForDayUpTo(new Date(), true));
        assertTrue(lastSync().after(firstSync));

        // uploads is read right after the upload starts, while the blocks are still unsynced.
        blocks.syncUnsynchronizedStepsBlocks();
        int uploads = unsynced().size();
        waitFor(() -> unsynced().isEmpty());
        int onServer = 0;
        for (JsonObject block : backend.stepsBlocks(ANN)) {
            onServer += block.get("count").getAsInt();
        }
        assertEquals(5600, onServer);
        // The server holds every uploaded block plus the 1,200 block added by backend.addSteps:
        // 1,200 + 3,800 + 600 = 5,600.
        assertEquals(uploads + 1, backend.stepsBlocks(ANN).size());
    }

    @Test
    public void timeSyncStopAndResetReachTheBand() throws Exception {
        loginAndPair(false);
        StepTrackerService service = new StepTrackerService(activity);
        // synchronizeTime and stopRealtimePedometer are not awaited here; only resetBand goes
        // through run. The counter check then shows that each command reached the band exactly
        // once.
        service.synchronizeTime();
        service.stopRealtimePedometer();
        run(StepTrackerService::resetBand);
        waitFor(() -> MokoSupport.timeSyncCount() == 1 && MokoSupport.realtimeStopCount() == 1
                && MokoSupport.resetCount() == 1);
    }

    @Test
    public void intradayBlocksAreStoredAsReported() throws Exception {
        loginAndPair(true);
        sync(); // nothing since pairing: only the last sync time is set
        // The first intraday block starts one minute after the last sync, so both blocks fall
        // after it.
        Date start = new Date(lastSync().getTime() + 60_000);
        MokoSupport.addIntradaySteps(start, 300, 600);
        // The second block starts 600,000 ms (ten minutes) after the first and lasts 600 s, so it
        // ends 1,200,000 ms after start.
        MokoSupport.addIntradaySteps(new Date(start.getTime() + 600_000), 450, 600);

        sync();
        List<StepsBlock> stored = unsynced();
        // Each reported block is kept as its own row, with its start, count and duration
        // unchanged.
        assertEquals(2, stored.size());
        assertEquals(start, stored.get(0).getStart());
        assertEquals(300, stored.get(0).getCount());
        assertEquals(600, stored.get(1).getDuration());
        // The last sync time moves to the end of the last block read: start + 600 s + 600 s.
        assertEquals(new Date(start.getTime() + 1_200_000), lastSync());
    }
}
