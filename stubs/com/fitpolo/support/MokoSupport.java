/*
 * Stand-in for the band's SDK (not served by any registry): a simulated band within reach of the
 * phone, written from the app's callers (devices.SparkBand, devices.DeviceManager) only.
 *
 * Simulation API for tests and the start example (static, thread-safe). init(Context), which
 * MyApp calls at every start, begins a fresh simulation with no band:
 *   MokoSupport.simulateBand(String name, String address, boolean intraday)
 *       a band in reach, battery 100 %; intraday: its history comes as timed blocks, else as one
 *       total per day
 *   MokoSupport.setBattery(int percent)
 *   MokoSupport.setDailySteps(Date day, int count)       the band's total for that day
 *   MokoSupport.addIntradaySteps(Date start, int count, int durationSeconds)   a timed block
 *   int buzzCount(), timeSyncCount(), resetCount(), realtimeStopCount()
 *       what the app asked the band to do (reset also clears the band's history)
 *
 * SDK side: getInstance(), init(Context), startScan/stopScan, connect, isConnected,
 * supportsIntradaySteps, readSteps, readBattery, syncTime, stopRealtimeSteps, resetBand, findBand.
 * Listeners are called on the SDK's own worker thread, as a Bluetooth SDK does.
 */
package com.fitpolo.support;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MokoSupport {

    /** Steps counted from start over duration seconds (0 for a daily total). */
    public static class Steps {
        public final Date start;
        public final int count;
        public final int duration;

        public Steps(Date start, int count, int duration) {
            this.start = start;
            this.count = count;
            this.duration = duration;
        }
    }

    public interface ScanListener {
        void onDeviceFound(String name, String address);

        void onScanFinished();
    }

    public interface ConnectListener {
        void onConnected();

        void onConnectFailed();
    }

    public interface StepsListener {
        void onSteps(List<Steps> steps);
    }

    public interface BatteryListener {
        void onBattery(int percent);
    }

    public interface WriteListener {
        void onWriteCompleted();
    }

    private static final MokoSupport INSTANCE = new MokoSupport();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "band");
        thread.setDaemon(true);
        return thread;
    });

    // the simulation
    private static String name;
    private static String address;
    private static boolean intraday;
    private static int battery;
    private static final List<Steps> history = new ArrayList<>();
    private static int buzzes, timeSyncs, resets, realtimeStops;
    // the SDK's state
    private static boolean connected;
    private static boolean scanning;

    public static MokoSupport getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        synchronized (MokoSupport.class) {
            name = null;
            address = null;
            intraday = false;
            battery = 0;
            history.clear();
            buzzes = timeSyncs = resets = realtimeStops = 0;
            connected = false;
            scanning = false;
        }
    }

    // --- simulation API ---

    public static synchronized void simulateBand(String bandName, String bandAddress, boolean intradaySteps) {
        name = bandName;
        address = bandAddress;
        intraday = intradaySteps;
        battery = 100;
    }

    public static synchronized void setBattery(int percent) {
        battery = percent;
    }

    public static synchronized void setDailySteps(Date day, int count) {
        Date start = startOfDay(day);
        history.removeIf(steps -> steps.start.equals(start));
        history.add(new Steps(start, count, 0));
    }

    public static synchronized void addIntradaySteps(Date start, int count, int durationSeconds) {
        history.add(new Steps(start, count, durationSeconds));
    }

    public static synchronized int buzzCount() {
        return buzzes;
    }

    public static synchronized int timeSyncCount() {
        return timeSyncs;
    }

    public static synchronized int resetCount() {
        return resets;
    }

    public static synchronized int realtimeStopCount() {
        return realtimeStops;
    }

    // --- SDK ---

    /** Reports the band in reach, if any, then the end of the scan. */
    public void startScan(ScanListener listener) {
        synchronized (MokoSupport.class) {
            scanning = true;
        }
        WORKER.execute(() -> {
            String foundName, foundAddress;
            synchronized (MokoSupport.class) {
                if (!scanning) return;
                scanning = false;
                foundName = name;
                foundAddress = address;
            }
            if (foundAddress != null) {
                listener.onDeviceFound(foundName, foundAddress);
            }
            listener.onScanFinished();
        });
    }

    public void stopScan() {
        synchronized (MokoSupport.class) {
            scanning = false;
        }
    }

    public void connect(String bandAddress, ConnectListener listener) {
        WORKER.execute(() -> {
            boolean ok;
            synchronized (MokoSupport.class) {
                ok = address != null && address.equals(bandAddress);
                connected = ok;
            }
            if (ok) {
                listener.onConnected();
            } else {
                listener.onConnectFailed();
            }
        });
    }

    public boolean isConnected() {
        synchronized (MokoSupport.class) {
            return connected;
        }
    }

    public boolean supportsIntradaySteps() {
        synchronized (MokoSupport.class) {
            return intraday;
        }
    }

    /** The blocks starting at or after from (intraday), or the daily totals from from's day on. */
    public void readSteps(Date from, StepsListener listener) {
        whenConnected(() -> {
            List<Steps> steps = new ArrayList<>();
            synchronized (MokoSupport.class) {
                Date after = intraday ? from : startOfDay(from);
                for (Steps s : history) {
                    if (!s.start.before(after)) {
                        steps.add(s);
                    }
                }
            }
            steps.sort((a, b) -> a.start.compareTo(b.start));
            listener.onSteps(steps);
        });
    }

    public void readBattery(BatteryListener listener) {
        whenConnected(() -> {
            int percent;
            synchronized (MokoSupport.class) {
                percent = battery;
            }
            listener.onBattery(percent);
        });
    }

    public void syncTime(WriteListener listener) {
        whenConnected(() -> {
            synchronized (MokoSupport.class) {
                timeSyncs++;
            }
            listener.onWriteCompleted();
        });
    }

    public void stopRealtimeSteps(WriteListener listener) {
        whenConnected(() -> {
            synchronized (MokoSupport.class) {
                realtimeStops++;
            }
            listener.onWriteCompleted();
        });
    }

    /** Factory reset: the band forgets its history. */
    public void resetBand(WriteListener listener) {
        whenConnected(() -> {
            synchronized (MokoSupport.class) {
                resets++;
                history.clear();
            }
            listener.onWriteCompleted();
        });
    }

    /** Makes the band vibrate. */
    public void findBand() {
        whenConnected(() -> {
            synchronized (MokoSupport.class) {
                buzzes++;
            }
        });
    }

    private static void whenConnected(Runnable command) {
        WORKER.execute(() -> {
            synchronized (MokoSupport.class) {
                if (!connected) return;
            }
            command.run();
        });
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
