/*
 * Stores, sums and syncs steps blocks. Blocks enter in three ways: through persistStepsBlock;
 * through persistStepsBlockFairly, which splits one reading at the clock hours; and through
 * refreshStepsBlocksFromServer, which stores the downloaded blocks inside one transaction.
 * syncUnsynchronizedStepsBlocks uploads the unsynced blocks with one call each and marks each as
 * synced with its server id. The query methods read only the local table and do not filter by
 * attendance. Network results reach the delegate asynchronously, and the delegate is skipped when
 * it is null.
 */
package com.solrodor.services.stepsblock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.Attendance;
import com.solrodor.model.HekaModel;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestStepsBlock;
import com.solrodor.services.AbstractService;
import com.solrodor.services.user.UserService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Step blocks of the current user's active attendance: counted steps from a start time over a
 * duration in seconds. Blocks from the tracker are stored unsynced (server id 0) until uploaded.
 */
public class StepsBlockService extends AbstractService {

    private static final String TAG = StepsBlockService.class.getSimpleName();

    public StepsBlockService(Context context) {
        super(context);
    }

    /**
     * Returns null when no user is logged in or the user has no active attendance; blocks are then
     * stored with no attendance.
     */
    private Attendance getAttendance() {
        User user = new UserService(getContext()).getCurrentUser();
        return user == null ? null : user.getActiveAttendance();
    }

    public void persistStepsBlock(Date start, int count, int duration, boolean synced, int id) throws SQLException {
        // The attendance is looked up at call time rather than passed in.
        createBlock(start, count, duration, synced, id, getAttendance());
    }

    private void createBlock(Date start, int count, int duration, boolean synced, int id, Attendance attendance) throws SQLException {
        StepsBlock block = new StepsBlock();
        block.setStart(start);
        block.setCount(count);
        block.setDuration(duration);
        block.setSynced(synced);
        block.setId(id);
        block.setAttendance(attendance);
        getModel().getStepsBlockDao().create(block);
    }

    // sum of the blocks starting between the start of end's day and end
    public int countStepsForDayUpTo(Date end, boolean includeUnsynced) throws SQLException {
        QueryBuilder<StepsBlock, Integer> qb = getModel().getStepsBlockDao().queryBuilder();
        Where<StepsBlock, Integer> where = qb.where();
        where.between("start", DateHelpers.startOfDay(end, 0), end);
        if (!includeUnsynced) {
            where.and().eq("synced", true);
        }
        int sum = 0;
        for (StepsBlock block : qb.query()) {
            sum += block.getCount();
        }
        return sum;
    }

    // the block of that day with the latest start, or null
    public StepsBlock findMostRecentStepsBlockFor(Date day) {
        QueryBuilder<StepsBlock, Integer> qb = getModel().getStepsBlockDao().queryBuilder();
        try {
            qb.where().between("start", DateHelpers.startOfDay(day, 0), DateHelpers.endOfDay(day));
            // Sorting by start, descending, and taking the first row yields the latest block, or
            // null if the day has none.
            return qb.orderBy("start", false).queryForFirst();
        }
        catch (SQLException e) {
            Log.e(TAG, "most recent steps block cannot be queried", e);
            return null;
        }
    }

    /**
     * Spreads count over [end - duration, end] in pieces that end at the clock hours, each getting
     * the share of its time. Rounding is done on the running total, so the pieces add up to count.
     * A duration of 0 gives one block at end.
     */
    public void persistStepsBlockFairly(Date end, int count, int duration, boolean synced, Attendance attendance) throws SQLException {
        long endMs = end.getTime();
        long total = duration * 1000L;
        // Also catches a negative duration. In that case the whole count goes to one zero-length
        // block starting at end.
        if (total <= 0) {
            createBlock(end, count, 0, synced, 0, attendance);
            return;
        }
        long pieceStart = endMs - total;
        long elapsed = 0;
        int assigned = 0;
        Calendar hour = Calendar.getInstance();
        // For example, with end 10:30, duration 5,400 s and count 90, the first piece runs from
        // 09:00 to 10:00 and gets 60, and the second runs from 10:00 to 10:30 and gets 30.
        while (pieceStart < endMs) {
            hour.setTimeInMillis(pieceStart);
            hour.set(Calendar.MINUTE, 0);
            hour.set(Calendar.SECOND, 0);
            hour.set(Calendar.MILLISECOND, 0);
            // Truncates pieceStart to its hour and steps one hour on, giving the next clock hour
            // in the default time zone; a start of 09:20 yields 10:00.
            hour.add(Calendar.HOUR_OF_DAY, 1);
            // The last piece is cut off at end.
            long pieceEnd = Math.min(hour.getTimeInMillis(), endMs);
            elapsed += pieceEnd - pieceStart;
            // count * elapsed is computed as a long. Because the cumulative target is floored
            // rather than each share, 10 steps over three equal hours give pieces of 3, 3 and 4.
            int upTo = (int) (count * elapsed / total);
            // Every piece gets server id 0 and a duration equal to its length in whole seconds.
            createBlock(new Date(pieceStart), upTo - assigned, (int) ((pieceEnd - pieceStart) / 1000), synced, 0, attendance);
            assigned = upTo;
            pieceStart = pieceEnd;
        }
    }

    // null when the blocks cannot be queried
    public StepSums getStepSumsByDay() {
        try {
            StepSums sums = new StepSums();
            // All blocks count here, synced or not, and of any attendance.
            for (StepsBlock block : getModel().getStepsBlockDao().queryForAll()) {
                sums.add(block.getStart(), block.getCount());
            }
            return sums;
        }
        catch (SQLException e) {
            Log.e(TAG, "steps blocks cannot be queried", e);
            return null;
        }
    }

    /**
     * Downloads the user's blocks and stores them as synced. With replaceSynced the synced local
     * blocks are dropped first; otherwise only blocks not stored yet are added. Unsynced blocks
     * are kept either way.
     */
    public void refreshStepsBlocksFromServer(final boolean replaceSynced) {
        getRest().getRestStepsBlock().list(new Callback<RestStepsBlock.ListWrapper>() {
            @Override
            public void success(RestStepsBlock.ListWrapper wrapper, Response response) {
                HekaModel model = getModel();
                Dao<StepsBlock, Integer> dao = model.getStepsBlockDao();
                SQLiteDatabase db = model.getWritableDatabase();
                db.beginTransaction();
                boolean ok = true;
                try {
                    // Dropping the synced blocks first lets the downloaded copies take their
                    // place, while the unsynced rows stay for upload.
                    if (replaceSynced) {
                        DeleteBuilder<StepsBlock, Integer> delete = dao.deleteBuilder();
                        delete.where().eq("synced", true);
                        delete.delete();
                    }
                    Attendance attendance = getAttendance();
                    if (wrapper.stepsBlocks != null) {
                        for (StepsBlock block : wrapper.stepsBlocks) {
                            // A block whose server id is already stored is skipped, so repeated
                            // refreshes do not duplicate rows.
                            if (dao.queryForEq("id", block.getId()).isEmpty()) {
                                block.setSynced(true);
                                // Downloaded blocks take the attendance that is active at download
                                // time.
                                block.setAttendance(attendance);
                                dao.create(block);
                            }
                        }
                    }
                    // This line is reached only when every step above succeeded. An exception
                    // skips it, so endTransaction does not commit.
                    db.setTransactionSuccessful();
                }
                catch (SQLException e) {
                    Log.e(TAG, "steps blocks from the server could not be saved", e);
                    ok = false;
                }
                db.endTransaction();

                // The delegate hears the outcome only after the transaction has ended.
                if (getDelegate() == null) return;
                if (ok) {
                    getDelegate().serviceFinished(StepsBlockService.this);
                }
                else {
                    getDelegate().serviceFailed(StepsBlockService.this, "Steps could not be saved");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "steps blocks could not be retrieved from the server", error);
                if (getDelegate() != null) getDelegate().serviceFailed(StepsBlockService.this,
                        getErrorMessage(401, error));
            }
        });
    }

    public void syncUnsynchronizedStepsBlocks() {
        List<StepsBlock> blocks;
        try {
            // Unsynced means synced is false, whatever the id is.
            blocks = getModel().getStepsBlockDao().queryForEq("synced", false);
        }
        catch (SQLException e) {
            Log.e(TAG, "unsynchronized steps blocks cannot be queried", e);
            return;
        }
        Log.d(TAG, "synchronizing " + blocks.size() + " steps blocks");
        // Each block gets its own call and callback, so the delegate hears once per block; with no
        // unsynced blocks, it hears nothing.
        for (final StepsBlock block : blocks) {
            getRest().getRestStepsBlock().create(new RestStepsBlock.Wrapper(block), new Callback<RestStepsBlock.Wrapper>() {
                @Override
                public void success(RestStepsBlock.Wrapper wrapper, Response response) {
                    try {
                        // the server id and the flag take the block out of the unsynced set
                        block.setSynced(true);
                        block.setId(wrapper.stepsBlock.getId());
                        getModel().getStepsBlockDao().update(block);
                        if (getDelegate() != null) getDelegate().serviceFinished(StepsBlockService.this);
                    }
                    catch (SQLException e) {
                        Log.e(TAG, "steps block not updated in local DB", e);
                        if (getDelegate() != null) getDelegate().serviceFailed(StepsBlockService.this,
                                "Steps sync succeeded on server, but failed to update locally");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // kept unsynced, so a later sync retries it
                    Log.e(TAG, "steps block upload failed", error);
                    if (getDelegate() != null) getDelegate().serviceFailed(StepsBlockService.this,
                            "Steps sync failed");
                }
            });
        }
    }

    public boolean deleteAll() {
        HekaModel model = getModel();
        // Removes all blocks, including unsynced ones that have not been uploaded yet.
        DeleteBuilder<StepsBlock, Integer> delete = model.getStepsBlockDao().deleteBuilder();
        try {
            model.getStepsBlockDao().delete(delete.prepare());
        }
        catch (SQLException e) {
            Log.e(TAG, "StepsBlock delete all error", e);
            return false;
        }
        return true;
    }
}
