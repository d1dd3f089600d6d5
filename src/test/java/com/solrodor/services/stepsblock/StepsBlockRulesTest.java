/*
 * Tests StepsBlockService's local rules against the stored step blocks. It checks daily counting
 * with and without unsynced blocks, and that day sums normalized through today include the empty
 * days. It also checks that persistStepsBlockFairly splits one reported span at hour boundaries,
 * with parts that add up exactly to the reported count.
 */
package com.solrodor.services.stepsblock;

import com.solrodor.AppTestCase;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class StepsBlockRulesTest extends AppTestCase {

    private StepsBlockService service;
    /**
     * today is midnight at the start of the current day, computed once for each test instance.
     */
    private final Date today = DateHelpers.startOfDay(new Date(), 0);

    @Before
    public void setUp() {
        service = new StepsBlockService(app);
    }

    private List<StepsBlock> stored() throws Exception {
        // Blocks are ordered by start, so the list indexes follow time.
        return ModelManager.getInstance(app).getModel().getStepsBlockDao().queryBuilder().orderBy("start", true).query();
    }

    @Test
    public void stepsAreSummedPerDayAndNormalizedUpToToday() throws Exception {
        Date threeDaysAgo = DateHelpers.startOfDay(today, -3);
        // Only the first block is stored with the fourth argument set to true (synced). Counting
        // with false therefore gives 100, and with true gives 100 + 50 = 150.
        service.persistStepsBlock(threeDaysAgo, 100, 0, true, 9);
        service.persistStepsBlock(new Date(threeDaysAgo.getTime() + 3_600_000), 50, 0, false, 0);
        service.persistStepsBlock(today, 7, 0, false, 0);

        assertEquals(100, service.countStepsForDayUpTo(DateHelpers.endOfDay(threeDaysAgo), false));
        assertEquals(150, service.countStepsForDayUpTo(DateHelpers.endOfDay(threeDaysAgo), true));
        // Only days that have blocks have entries, so three days ago and today make two, with the
        // two days between them missing.
        assertEquals(2, service.getStepSumsByDay().size());

        StepSums sums = service.getStepSumsByDay().normalize();
        // Normalizing fills every day from the first through today: three days ago, the two empty
        // days and today make four entries.
        assertEquals(4, sums.size());
        assertEquals(threeDaysAgo, sums.getDay(0));
        assertEquals(150, sums.getCount(0));
        assertEquals(0, sums.getCount(1) + sums.getCount(2));
        assertEquals(today, sums.getDay(3));
        assertEquals(7, sums.getCount(3));
        // Normalizing the same sums again gives an equal result.
        assertEquals(sums, service.getStepSumsByDay().normalize());
        // Even empty sums normalize to a single day.
        assertEquals(1, new StepSums().normalize().size());
    }

    @Test
    public void fairSplitFollowsTheHoursAndSumsExactly() throws Exception {
        Calendar end = Calendar.getInstance();
        end.setTime(DateHelpers.startOfDay(today, -1));
        end.set(Calendar.HOUR_OF_DAY, 10);
        end.set(Calendar.MINUTE, 30);
        // 08:40 to 10:30: 20, 60 and 30 minutes
        service.persistStepsBlockFairly(end.getTime(), 1000, 110 * 60, false, null);

        List<StepsBlock> blocks = stored();
        assertEquals(3, blocks.size());
        // Each count is close to its share of 1,000 by minutes (20/110 → 181.8, 60/110 → 545.5,
        // 30/110 → 272.7), and together they add up to exactly 1,000.
        int[] counts = {181, 546, 273};
        int[] durations = {1200, 3600, 1800};
        long start = end.getTimeInMillis() - 110 * 60_000;
        for (int i = 0; i < 3; i++) {
            assertEquals(new Date(start), blocks.get(i).getStart());
            assertEquals(counts[i], blocks.get(i).getCount());
            assertEquals(durations[i], blocks.get(i).getDuration());
            // The next block starts where this one ends; durations are in seconds, so they are
            // multiplied by 1,000 to get milliseconds.
            start += durations[i] * 1000L;
        }

        service.deleteAll();
        // With a duration of zero there is nothing to split, so one block holding the whole count
        // starts at the end time.
        service.persistStepsBlockFairly(end.getTime(), 42, 0, false, null);
        assertEquals(end.getTime(), stored().get(0).getStart());
        assertEquals(42, stored().get(0).getCount());
    }
}
