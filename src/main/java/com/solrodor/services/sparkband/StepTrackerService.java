/*
 * Connects the active step tracker from DeviceManager with the local database and the paired
 * Device record. Each public method looks up the active band, registers this service as its
 * delegate and starts one operation, or reports serviceFailed through noband when no band is
 * active. Results arrive later through the StepTrackerDelegate callbacks: battery readings are
 * saved on the paired device and sent to the server, and step history is written in one
 * transaction by one of three modes before the device's lastSync is advanced. The delegate is
 * optional here; every call to it is null-checked.
 */
package com.solrodor.services.sparkband;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.devices.BatteryPowered;
import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.StepTracker;
import com.solrodor.devices.StepTrackerDelegate;
import com.solrodor.devices.TimeSynchronized;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.Device;
import com.solrodor.model.HekaModel;
import com.solrodor.model.StepTrackerSteps;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.User;
import com.solrodor.services.AbstractService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class StepTrackerService extends AbstractService implements StepTrackerDelegate {
    private static final String TAG = StepTrackerService.class.getSimpleName();

    /**
     * Kept as BluetoothActivity so the DeviceManager lookup and the UserService created during
     * history sync receive this activity.
     */
    private BluetoothActivity context;
    private StepsBlockService stepService;
    private DeviceService deviceService;

    public StepTrackerService(BluetoothActivity context) {
        super(context);
        this.context = context;
        stepService = new StepsBlockService(context);
        deviceService = new DeviceService(context);
    }

    public StepTracker getActiveBand() {
        DeviceManager deviceManager = DeviceManager.Companion.getInstance(context);
        // The active device is cast to StepTracker; with no active device the result is null.
        return (StepTracker) deviceManager.getActive();
    }

    public void extractStepHistory() {
        Log.v(TAG, "extractStepHistory");
        StepTracker tracker = getActiveBand();
        Device device = deviceService.getPairedDevice();
        if (tracker != null && device != null) {
            tracker.setDelegate(this);
            // History is read from the last sync time, and a device never synced starts from the
            // current moment; the blocks come back in historyStepsExtracted.
            Date startTime = device.getLastSync();
            if (startTime == null) {
                startTime = new Date();
            }
            Log.d(TAG, "startReadPedometerHistory, fromDate = " + startTime);
            tracker.startReadPedometerHistory(startTime);
        }
        else {
            noband();
        }
    }

    public void extractBatteryStatus() {
        Log.v(TAG, "extract battery status");
        StepTracker tracker = getActiveBand();
        // A tracker that does not implement BatteryPowered is reported the same way as no tracker
        // at all.
        if (tracker != null && tracker instanceof BatteryPowered) {
            tracker.setDelegate(this);
            ((BatteryPowered) tracker).startReadBatteryStatus();
        }
        else {
            noband();
        }
    }

    public void synchronizeTime() {
        Log.v(TAG, "synchronize time");
        StepTracker tracker = getActiveBand();
        if (tracker != null) {
            tracker.setDelegate(this);
            // A tracker that is not TimeSynchronized gets the delegate set but nothing else, and
            // no delegate callback follows.
            if (tracker instanceof TimeSynchronized) {
                ((TimeSynchronized) tracker).synchronizeTime();
            }
        }
        else {
            noband();
        }
    }

    public void stopRealtimePedometer() {
        Log.v(TAG, "stop realtime pedometer");
        StepTracker tracker = getActiveBand();
        if (tracker != null) {
            tracker.setDelegate(this);
            tracker.stopReadPedometer();
        }
        else {
            noband();
        }
    }

    public void resetBand() {
        Log.v(TAG, "reset band");
        StepTracker tracker = getActiveBand();
        if (tracker != null) {
            tracker.setDelegate(this);
            tracker.reset();
            // Success is reported right after reset() is called, without waiting for any reply
            // from the band.
            success();
        }
        else {
            noband();
        }
    }

    private void success() {
        if (getDelegate() != null) {
            getDelegate().serviceFinished(this);
        }
    }

    private void noband() {
        Log.e(TAG, "no band connected");
        if (getDelegate() != null) {
            getDelegate().serviceFailed(this, "No tracker connected");
        }
    }

    // *** delegate methods ***

    @Override
    public void batteryPowerUpdated(StepTracker tracker, int status, int percent) {
        Log.v(TAG, "battery power updated");
        Device device = deviceService.getPairedDevice();
        if (device != null) {
            // Only the percentage is stored; status is not used. The delegate hears of success
            // after the local save and before the server update is started.
            device.setBatteryPercent(percent);
            device.setLastBatteryUpdate(new Date());
            try {
                getModel().getDeviceDao().update(device);
                if (getDelegate() != null) {
                    getDelegate().serviceFinished(this);
                }
                Log.v(TAG, "battery power updated in db");
                deviceService.updateDeviceOnServer(device);
            } catch (SQLException e) {
                Log.e(TAG, "unable to update paired device in db", e);
                if (getDelegate() != null) {
                    getDelegate().serviceFailed(this, "Battery level could not be saved");
                }
            }
        }
        else {
            Log.wtf(TAG, "battery power update received but no device paired");
        }
    }

    @Override
    public void realTimeStepsUpdated(StepTracker tracker, int steps, int distance, int calories) {
        Log.v(TAG, "real time steps updated");
    }

    @Override
    public void historyStepsProgress(StepTracker tracker, double percent, int bytesRead) {
        Log.v(TAG, "history steps progress");
        if (getDelegate() != null) {
            // percent is taken as a fraction from 0 to 1; the int cast truncates, so 0.426 gives
            // 42.
            getDelegate().serviceProgress(this, (int) (100 * percent));
        }
    }

    @Override
    public boolean historyStepsExtracted(StepTracker tracker, List<StepTrackerSteps> historySteps, Date lastSyncDate) {
        Log.v(TAG, "history steps extracted");
        // The return value tells the tracker whether steps and lastSync were saved; the delegate
        // gets serviceFinished on every path, even when this ends up false.
        boolean ok = true;
        Device device = deviceService.getPairedDevice();
        // Without a paired device nothing is stored and the call still counts as success.
        if (device == null) {
            Log.wtf(TAG, "no device paired");
            if (getDelegate() != null) {
                getDelegate().serviceFinished(this);
            }
            return ok;
        }
        // With no blocks only lastSync moves: the tracker's date is used if given, the current
        // time only on a first sync, and an existing lastSync stays when the tracker gives none.
        // Save errors are logged and the method still returns true.
        if (historySteps == null || historySteps.size() == 0) {
            Log.v(TAG, "history steps extracted 0 steps");
            if (device.getLastSync() == null) {
                device.setLastSync(lastSyncDate == null ? new Date() : lastSyncDate);
            }
            else if (lastSyncDate != null) {
                device.setLastSync(lastSyncDate);
            }
            try {
                getModel().getDeviceDao().update(device);
                deviceService.updateDeviceOnServer(device);
            } catch (SQLException e) {
                Log.wtf(TAG, "lastSync attribute could not be updated on paired device", e);
            }
            if (getDelegate() != null) {
                getDelegate().serviceFinished(this);
            }
            return ok;
        }
        // database transaction
        Date lastSync = null;
        HekaModel model = getModel();
        SQLiteDatabase db = model.getWritableDatabase();
        // One transaction covers whichever mode runs and the final lastSync update, so a failure
        // anywhere rolls back every block written.
        db.beginTransaction();
        // Intraday mode stores each block as the tracker gave it and stops at the first failing
        // save.
        if (tracker.providesIntradaySteps()) {
            StepTrackerSteps lastBlock = null;
            for (StepTrackerSteps block : historySteps) {
                try {
                    stepService.persistStepsBlock(block.date, block.count, block.duration, false, 0);
                    lastBlock = block;
                } catch (SQLException e) {
                    Log.wtf(TAG, "stepsblock could not be saved", e);
                    ok = false; break;
                }
            }
            if (ok && lastBlock != null) {
                // lastSync becomes the end of the last block in list order: a block at 10:00 with
                // duration 900 seconds gives 10:15.
                lastSync = new Date(lastBlock.date.getTime() + lastBlock.duration * 1000);
                device.setLastSync(lastSync);
                try {
                    model.getDeviceDao().update(device);
                    deviceService.updateDeviceOnServer(device);
                } catch (SQLException e) {
                    Log.wtf(TAG, "lastSync attribute could not be updated on paired device", e);
                    ok = false;
                }
            }
        }
        else if (device.getLastSync() != null) {
            // delta/incremental mode
            Log.v(TAG, "tracker has been synced before, calculating the delta");
            // Delta mode treats each block as a day total and stores only the steps not yet
            // recorded for that day, counted up to now for today or up to the end of day for
            // earlier days. Example: a tracker total of 5,000 with 3,200 already stored gives a
            // block of 1,800 at end.
            for (StepTrackerSteps block : historySteps) {
                Log.v(TAG, "block, date = " + block.date + ", count = " + block.count + ", duration = " + block.duration);
                Date end;
                if (DateHelpers.isToday(block.date)) {
                    Log.v(TAG, "block was for today");
                    end = new Date();
                }
                else {
                    Log.v(TAG, "block was for previous day, date = " + block.date);
                    end = DateHelpers.endOfDay(block.date);
                }
                try {
                    int delta = block.count - stepService.countStepsForDayUpTo(end, true);
                    Log.v(TAG, "calulated delta = " + delta + ", start = " + block.date + ", count = " + block.count);
                    // A zero or negative difference stores nothing, so the stored count is never
                    // reduced here.
                    if (delta > 0) {
                        int duration = 0;
                        StepsBlock mostRecentBlockForDay = stepService.findMostRecentStepsBlockFor(block.date);
                        if (mostRecentBlockForDay != null) {
                            // Duration is the seconds from the start of the day's most recent
                            // stored block to end, e.g. 14:00 to 14:30 gives 1800; with no block
                            // for the day it stays 0.
                            duration = (int) ((end.getTime() - mostRecentBlockForDay.getStart().getTime()) / 1000);
                        }
                        // Without a current user the delta is dropped and lastSync does not move
                        // for this block; otherwise the block is stored under the user's active
                        // attendance.
                        User user = new UserService(context).getCurrentUser();
                        if (user != null) {
                            Log.v(TAG, "calculated duration = " + duration);
                            stepService.persistStepsBlockFairly(end, delta, Math.abs(duration), false, user.getActiveAttendance());
                            // After the loop lastSync is the end time of the last block that
                            // stored steps.
                            lastSync = end;
                        }
                    }
                }
                catch (SQLException e) {
                    Log.wtf(TAG, "lastSync attribute could not be updated on paired device", e);
                    ok = false; break;
                }
            }
        }
        else {
            // initial extraction
            Log.v(TAG, "tracker was never synced, initializing with true-up data");
            // Initial mode uses only today's block; blocks for earlier days are ignored.
            for (StepTrackerSteps block : historySteps) {
                if (DateHelpers.isToday(block.date)) {
                    try {
                        Date today = DateHelpers.startOfDay(block.date, 0);
                        // A zero-count block at start of day is stored first, with the fourth
                        // argument true, then the gap between the tracker total and the steps
                        // already stored goes in as a second block: 4,000 from the tracker and
                        // 1,500 stored gives 2,500.
                        stepService.persistStepsBlock(today, 0, 0, true, 0);
                        Date now = new Date();
                        int existingCount = stepService.countStepsForDayUpTo(now, false);
                        Log.v(TAG, "steps already present = " + existingCount + ", steps from tracker = " + block.count);
                        int trueupCount = block.count - existingCount;
                        stepService.persistStepsBlock(today, trueupCount, 0, false, 0);
                        // Setting lastSync to now makes the next sync take the delta path.
                        lastSync = now;
                    }
                    catch (SQLException e) {
                        Log.wtf(TAG, "true-up stepsblock could not be saved", e);
                        ok = false; break;
                    }
                }
            }
        }
        // A failure here sets ok false, which rolls back the step blocks too; in intraday mode the
        // device is written a second time with the same lastSync.
        if (ok && lastSync != null) {
            device.setLastSync(lastSync);
            try {
                model.getDeviceDao().update(device);
                deviceService.updateDeviceOnServer(device);
            } catch (SQLException e) {
                Log.wtf(TAG, "lastSync attribute could not be updated on paired device", e);
                ok = false;
            }
        }
        if (ok) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        if (getDelegate() != null) {
            getDelegate().serviceFinished(this);
        }
        return ok;
    }

    @Override
    public void writeCompleted() {
        // Write completions are only logged.
        Log.v(TAG, "write completed");
    }
}
