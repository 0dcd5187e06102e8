/*
 * Runs a check every second on the main thread that opens VideoActivity after a minute without
 * input, but only while the demo_protect preference and store demo mode allow it. The loop flag
 * and the idle clock live on the instance that getInstance returns. startMonitorInput marks the
 * loop as showing, stopMonitorInput clears that mark and restarts the idle clock, and
 * updateLastCheckTime restarts the clock alone. scheduleStopDemo reads the current battery state
 * and broadcasts a stop request to this app when the battery is low or hot.
 */
package com.android.demovideo;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.android.demovideo.demo.DemoUtil;

/**
 * Protection mode: while it runs, the attract loop starts whenever the phone has sat idle for
 * IDLE_TIME, the protect switch is on and the phone is in store demo mode.
 */
public class DemoVideoMonitorService extends Service {
    private static final String TAG = "DemoVideoMonitorService";
    /**
     * Both times are in milliseconds of SystemClock.elapsedRealtime, which keeps counting through
     * deep sleep; 60 * 1000 is one minute.
     */
    private static final long IDLE_TIME = 60 * 1000;
    private static final long CHECK_INTERVAL = 1000;
    /** Battery percentage at or below which the loop is stopped. */
    private static final int LOW_BATTERY_LEVEL = 15;
    /** Battery temperature, in tenths of a degree Celsius, at or above which the loop is stopped. */
    private static final int HIGH_TEMPERATURE = 450;

    private static DemoVideoMonitorService instance;
    private Handler handler;
    private long lastCheckTime;
    private boolean monitoringInput = false;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // The monitoringInput test stops a second activity from starting on each tick while
            // the loop is showing. The idle gap counts from the last updateLastCheckTime call,
            // which onCreate makes first.
            if (!monitoringInput && SystemClock.elapsedRealtime() - lastCheckTime >= IDLE_TIME
                    && DemoVideoApplication.getBooleanPref("demo_protect", true) && DemoUtil.isStoreDemoMode()) {
                DemoVideoHelper.logInfo(TAG, "idle, start VideoActivity");
                // The flag is set before startActivity, so the next tick one second later already
                // sees the loop as running.
                startMonitorInput();
                Intent intent = new Intent(DemoVideoMonitorService.this, VideoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // The task is reposted on every tick, whether or not the loop started, so checking
            // goes on until onDestroy removes it.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    /**
     * The running service, or null when it is not running.
     */
    public static DemoVideoMonitorService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DemoVideoHelper.logInfo(TAG, "onCreate");
        instance = this;
        handler = new Handler(getMainLooper());
        updateLastCheckTime();
        // The first check runs one second after creation and the idle clock was just reset, so the
        // loop cannot start before a full minute has passed.
        handler.postDelayed(checkTask, CHECK_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and the check
        // then starts again from onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        DemoVideoHelper.logInfo(TAG, "onDestroy");
        // The task reposts itself, so it must be removed here or the handler would keep running it
        // after the service is gone.
        handler.removeCallbacks(checkTask);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void updateLastCheckTime() {
        lastCheckTime = SystemClock.elapsedRealtime();
    }

    /**
     * The loop is up: no second one starts until stopMonitorInput reports the input that ended it.
     */
    public void startMonitorInput() {
        monitoringInput = true;
    }

    public void stopMonitorInput() {
        monitoringInput = false;
        updateLastCheckTime();
    }

    /**
     * Ends the loop, with the matching tip, when the battery is low or too hot.
     */
    public void scheduleStopDemo() {
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // battery broadcast, or null if there is none.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level becomes a percentage: level 30 of scale 200 gives 15, which counts as low. A
        // missing level defaults to the scale, that is 100%, and Math.max keeps a zero scale from
        // dividing by zero.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, scale) * 100 / Math.max(scale, 1);
        // A missing temperature reads as 0, so it never triggers the hot case; 450 stands for 45.0
        // degrees.
        int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        boolean lowBattery = level <= LOW_BATTERY_LEVEL;
        DemoVideoHelper.logInfo(TAG, "scheduleStopDemo level = " + level + ", temperature = " + temperature);
        if (lowBattery || temperature >= HIGH_TEMPERATURE) {
            Intent intent = new Intent("demo.intent.action.StopDemoVideoWhenFinish");
            // The broadcast is limited to this app's package, so only its own receivers get it;
            // isLowBattery tells them which of the two causes applies.
            intent.setPackage(getPackageName());
            intent.putExtra("isLowBattery", lowBattery);
            sendBroadcast(intent);
        }
    }
}
