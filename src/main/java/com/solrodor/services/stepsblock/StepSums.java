package com.solrodor.services.stepsblock;

import com.solrodor.helpers.DateHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

/**
 * Step counts per calendar day, ordered by day. Index 0 is the earliest day; after normalize()
 * the last index is today.
 */
public class StepSums {

    // start of day (ms) -> steps
    private final TreeMap<Long, Integer> sums = new TreeMap<>();

    // adds count to the day that date falls on
    public void add(Date date, int count) {
        long day = DateHelpers.startOfDay(date, 0).getTime();
        Integer sum = sums.get(day);
        sums.put(day, (sum == null ? 0 : sum) + count);
    }

    public int size() {
        return sums.size();
    }

    // the start of the day at index
    public Date getDay(int index) {
        return new Date(new ArrayList<>(sums.keySet()).get(index));
    }

    public int getCount(int index) {
        return new ArrayList<>(sums.values()).get(index);
    }

    /**
     * One entry per day from the first stored day (today when none is stored) up to today, 0 for
     * the days without steps. Days after today are left out.
     */
    public StepSums normalize() {
        StepSums normalized = new StepSums();
        Date today = DateHelpers.startOfDay(new Date(), 0);
        Calendar day = Calendar.getInstance();
        day.setTime(sums.isEmpty() ? today : new Date(sums.firstKey()));
        while (!day.getTime().after(today)) {
            Integer sum = sums.get(day.getTimeInMillis());
            normalized.sums.put(day.getTimeInMillis(), sum == null ? 0 : sum);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StepSums && sums.equals(((StepSums) o).sums);
    }

    @Override
    public int hashCode() {
        return sums.hashCode();
    }
}
