/*
 * Gives every app test a running local server with a password, a system property set to the value
 * the server's start returns, the runtime permissions granted and an application that has already
 * run startup. Subclasses hook in through beforeStartup to seed the server, providers or
 * properties while the server is up but before the app starts. The static helpers drive
 * Robolectric's main looper so that posted work, clicks and launches finish before assertions.
 * waitUntil mixes real sleeping with looper idling, so work on other threads also gets time to
 * finish. The server is stopped after each test.
 */
package com.android.demovideo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Starts the stand-in server, points the app at it and starts the app up as the launcher does
 * once the permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PASSWORD = "123456";
    protected StandInServer server;
    protected DemoVideoApplication app;

    @Before
    public void startApp() throws Exception {
        // Boolean.getBoolean reads the JVM system property "log", so running the tests with
        // -Dlog=true sends Robolectric's log output to standard out.
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = new StandInServer(PASSWORD);
        // The property is overridden before startup() runs, so it is already in place when the app
        // starts.
        ShadowSystemProperties.override("persist.demovideo.server", server.start(0));
        app = (DemoVideoApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE",
                "android.permission.CAMERA", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS");
        // Order matters: beforeStartup runs before setPermissionAccepted and startup, so anything
        // a subclass seeds is already there when startup reads it.
        beforeStartup();
        app.setPermissionAccepted();
        app.startup();
        // Runs the main looper tasks that startup posted before the test body begins.
        idle();
    }

    /** Runs with the server up, before the app starts up. */
    protected void beforeStartup() {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        // Runs every task already due on the main looper; it does not move the clock, so delayed
        // tasks wait for later() or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets HttpManager take another request of the same type (it drops repeats within 500 ms). */
    protected static void later() {
        // One second of shadow clock is more than the 500 ms window, and the idle then runs any
        // task that became due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idle();
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Deadline of 15 s of real time; each round idles the looper, checks, then sleeps 20 ms,
        // and fail throws an AssertionError that ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the startup's network time request has stored its whole pair. */
    protected void waitForNetworkTime() throws Exception {
        // A missing key reads as the default 0, so any nonzero stored time ends the wait.
        waitUntil(() -> app.getSharedPreferences("DemoAppAutoVideo", Context.MODE_PRIVATE).getLong("SystemTime", 0) != 0);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is drained.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent next(Activity activity) {
        // Each call takes the next recorded start, so a second call returns the following intent,
        // or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Collects the class names of all services started from the app context, in start order.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** Gives the phone this IMEI and returns a server record of it with the given field pairs. */
    protected com.google.gson.JsonObject phone(String imei, String... fields) {
        // Sets the IMEI of slot 0, which is the one the app reads for this phone.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setImei(0, imei);
        com.google.gson.JsonObject record = new com.google.gson.JsonObject();
        record.addProperty("imei", imei);
        // Fields are read as name and value pairs: phone("1", "store", "A") gives
        // {"imei":"1","store":"A"}.
        for (int i = 0; i < fields.length; i += 2) {
            record.addProperty(fields[i], fields[i + 1]);
        }
        return record;
    }

    protected static boolean visible(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both return false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
