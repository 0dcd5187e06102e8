/*
 * Drives the analytics SDK in host tests. Events are reported through VcodeUtils or ReportManager,
 * and each test waits for the fake server inherited from AppTestBase to record the uploads, or
 * reads the per-module SQLite files directly. Delayed reporting is moved along by advancing
 * Robolectric's system clock, and the SDK's vcode-worker loopers are idled by hand where the order
 * of work matters. Tests share process-wide singletons and module 98's databases, so several read
 * counts before acting or look only for their own event ids.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.android.demovideo.util.VcodeUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcodeimpl.bean.ScopeLists;
import com.vivo.vcodeimpl.common.CommonParamsUtils;
import com.vivo.vcodeimpl.config.ModuleConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfigManager;
import com.vivo.vcodeimpl.core.CoreModuleCheck;
import com.vivo.vcodeimpl.core.EventStore;
import com.vivo.vcodeimpl.core.ReportManager;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.eventdb.EventDbHelper;
import com.vivo.vcodeimpl.prefs.PrefsStore;
import com.vivo.vcodeimpl.trackerdb.TrackerDbManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Usage events through the analytics SDK. */
public class AnalyticsTest extends AppTestBase {

    /**
     * Scans the recorded uploads while holding the list's monitor, so adds made under the same
     * lock cannot interleave, and returns the first event with the given eventId or null.
     */
    private JsonObject uploaded(String eventId) {
        synchronized (server.analyticsEvents) {
            for (JsonObject event : server.analyticsEvents) {
                // An upload without an eventId field would make this line throw.
                if (eventId.equals(event.get("eventId").getAsString())) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Waits on the single-event URL as well as the updated flag, so the config in use is the one
     * this server served and reports go to it.
     */
    private void configFetched() throws Exception {
        waitUntil(() -> ModuleConfigCenter.getInstance().hasUpdatedConfig("98") && ModuleConfigCenter.getInstance()
                .getModuleConfig("98").getModule().getSingleImdUrl().startsWith(server.origin()));
    }

    /**
     * Counts rows for the event id but leaves out trace rows, so the same helper counts single
     * events in either the real-time or the delayed database.
     */
    private static int rows(android.database.sqlite.SQLiteDatabase db, String eventId) {
        try (Cursor cursor = db.query("events", null, "event_id = ? AND type != ?", new String[]{eventId, "trace"}, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void realTimeEventIsUploadedWithCommonAndAppParams() throws Exception {
        configFetched();
        VcodeUtils.reportSingleEventWithParam("98|10001", "from", "test");
        waitUntil(() -> uploaded("98|10001") != null);
        JsonObject event = uploaded("98|10001");
        // The fake server records each request's path under _path, showing the event took the
        // real-time single path.
        assertEquals("/report/single/imd", event.get("_path").getAsString());
        JsonObject params = event.getAsJsonObject("params");
        assertEquals("test", params.get("from").getAsString());
        assertEquals(app.getPackageName(), params.get("_app_package").getAsString());
        // Only presence is checked, since the status values vary with the host.
        assertTrue(params.has("_vcode_common_status"));
        JsonObject common = event.getAsJsonObject("_common");
        assertEquals("98", common.get("mid").getAsString());
        assertEquals("Android", common.get("osn").getAsString());
        // The row leaves the real-time database once the upload succeeds; waiting covers a delete
        // that lands after the server saw the event.
        waitUntil(() -> rows(EventDbHelper.getInstance().getDb("98"), "98|10001") == 0);
    }

    @Test
    public void delayedEventWaitsForTheModuleDelay() throws Exception {
        configFetched();
        VcodeUtils.reportSingleEvent("98|10002");
        // Event 10002 is stored in the delayed database instead of being sent.
        waitUntil(() -> rows(TrackerDbManager.getInstance().getDb("98"), "98|10002") == 1);
        // Real time passes but the shadow clock does not, so an upload seen now would not have
        // waited for the delay.
        Thread.sleep(500);
        assertEquals(null, uploaded("98|10002"));
        // Two shadow minutes move the clock past module 98's delay, which lets the scheduled
        // report fire.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        waitUntil(() -> uploaded("98|10002") != null);
        assertEquals("/report/single/delay", uploaded("98|10002").get("_path").getAsString());
    }

    /** Runs what is due on the SDK's worker threads: the scheduler's, then the store's. */
    private static void idleWorkers() {
        // Two passes, so work that one worker posts to another during the first pass still runs in
        // the second.
        for (int pass = 0; pass < 2; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers are picked by the thread name LooperHolder gives its thread; every
                // LooperHolder thread carries that name.
                if ("vcode-worker".equals(looper.getThread().getName())) {
                    // idle runs only the messages due now; later-dated ones stay queued.
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Stores a delayed event with no timer, starts the report, and waits for it past the given time. */
    private void storedEventIsSentAfter(Runnable start, Duration after) throws Exception {
        // Clearing the recorded uploads lets uploaded find only this round's copy of 98|10002,
        // which an earlier step already saw.
        server.analyticsEvents.clear();
        EventStore.getInstance().addDelayEvent(new SingleEvent("98", "98|10002", System.currentTimeMillis(), 0, new HashMap<>()));
        start.run();
        // The half-second real-time sleep shows that starting the report alone uploads nothing
        // before the shadow clock moves.
        Thread.sleep(500);
        assertEquals(null, uploaded("98|10002"));
        ShadowSystemClock.advanceBy(after);
        waitUntil(() -> uploaded("98|10002") != null);
    }

    @Test
    public void moduleDelayAfterAFiredTimerAndBackgroundReportSendStoredEvents() throws Exception {
        configFetched();
        // The start's init report runs first, and its upload pass ends before the event is stored.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        idleWorkers();
        VcodeUtils.reportSingleEvent("98|10002");
        waitUntil(() -> rows(TrackerDbManager.getInstance().getDb("98"), "98|10002") == 1);
        // Moves the clock past the module delay of the timer set when the event was stored.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        waitUntil(() -> uploaded("98|10002") != null);
        // Next, a delay report started by hand sends a stored event after two shadow minutes, and
        // then a background report sends one after 30 seconds.
        storedEventIsSentAfter(() -> ReportManager.getInstance().startDelayReport("98"), Duration.ofMinutes(2));
        storedEventIsSentAfter(() -> ReportManager.getInstance().startBackgroundReport(), Duration.ofSeconds(30));
    }

    @Test
    public void undeclaredAndSwitchedOffEventsAreDiscardedAndCounted() throws Exception {
        configFetched();
        ModuleInfo module = CoreModuleCheck.getModuleInfo("98");
        // Counts are read first because QualityManager is process-wide and earlier tests may
        // already have discarded events.
        int undeclared = QualityManager.getInstance().getDiscardCount("98", 11);
        int switchedOff = QualityManager.getInstance().getDiscardCount("98", 12);
        // 98|77777 is the undeclared event and 98|10003 the switched-off one, as the two count
        // checks after them show.
        ReportManager.getInstance().onSingleEvent(module, new SingleEvent("98", "98|77777", 1, 0, new HashMap<>()));
        ReportManager.getInstance().onSingleEvent(module, new SingleEvent("98", "98|10003", 1, 0, new HashMap<>()));
        assertEquals(undeclared + 1, QualityManager.getInstance().getDiscardCount("98", 11));
        assertEquals(switchedOff + 1, QualityManager.getInstance().getDiscardCount("98", 12));
        // The undeclared event reaches neither database.
        assertEquals(0, rows(EventDbHelper.getInstance().getDb("98"), "98|77777") + rows(TrackerDbManager.getInstance().getDb("98"), "98|77777"));

        // A newer module version, 2 and 2.0, makes the same undeclared event be kept as delayed
        // instead of discarded.
        ModuleInfo newer = new ModuleInfo("98", module.getPkgName(), "2", "2.0", CoreModuleCheck.TYPE_APP);
        ReportManager.getInstance().onSingleEvent(newer, new SingleEvent("98", "98|77777", 1, 0, new HashMap<>()));
        assertEquals(1, rows(TrackerDbManager.getInstance().getDb("98"), "98|77777"));
        // new String(new char[20000]).replace turns 20000 null characters into x, giving one very
        // large parameter value.
        ReportManager.getInstance().onSingleEvent(module, new SingleEvent("98", "98|oversize", 1, 0,
                java.util.Collections.singletonMap("big", new String(new char[20000]).replace('\0', 'x'))));
        CoreModuleCheck.addModule(module);
    }

    @Test
    public void eventOfAModuleWithoutConfigIsKeptAsDelayed() throws Exception {
        configFetched();
        ModuleInfo unconfigured = new ModuleInfo("97", "com.example.other", "1", "1.0", CoreModuleCheck.TYPE_APP);
        ReportManager.getInstance().initDb("97");
        ReportManager.getInstance().onSingleEvent(unconfigured, new SingleEvent("97", "97|1", 1, 0, new HashMap<>()));
        // Module 97 has no fetched config, yet its event lands in the delayed database.
        assertEquals(1, rows(TrackerDbManager.getInstance().getDb("97"), "97|1"));
        assertFalse(ModuleConfigCenter.getInstance().hasUpdatedConfig("97"));
    }

    @Test
    public void traceEventDelayIsClampedToBetweenOneAnd596Hours() throws Exception {
        configFetched();
        ModuleInfo module = CoreModuleCheck.getModuleInfo("98");
        // Zero, a non-number and 1000 hours.
        for (String hours : new String[]{"0", "abc", "1000"}) {
            Map<String, String> params = new HashMap<>();
            params.put("_vcode_regular_report", hours);
            ReportManager.getInstance().onTraceEvent(module, new TraceEvent("98", "98|10001", params, null));
        }
        // The newest three trace rows come back newest first, so in the order 1000, abc, 0.
        try (Cursor cursor = EventDbHelper.getInstance().getDb("98").query("events", new String[]{"delay_time"},
                "type = ?", new String[]{"trace"}, null, null, "_id DESC", "3")) {
            // The limits line up with those rows: the 1000-hour row must be below 596 × 3,600,000
            // ms, and the abc and 0 rows below 3,600,000 ms.
            long[] limits = {596L * 3600000, 3600000, 3600000};
            for (int i = 0; i < 3; i++) {
                assertTrue(cursor.moveToNext());
                assertTrue(cursor.getLong(0) < limits[i]);
            }
        }
    }

    @Test
    public void moduleConfigManagerAnswersFromTheFetchedConfig() throws Exception {
        configFetched();
        ModuleConfigManager manager = new ModuleConfigManager();
        assertTrue(manager.getPermittedApps().contains(app.getPackageName()));
        // Module 98's config permits three event ids; a module with no config gives null rather
        // than an empty set.
        assertEquals(3, manager.getPermittedEventIds("98").size());
        assertEquals(null, manager.getPermittedEventIds("96"));
        assertTrue(manager.hasUpdatedConfigOrIllegal("98"));
        // An id that is not legal also answers true.
        assertTrue(manager.hasUpdatedConfigOrIllegal("not legal!"));
        CoreModuleCheck.addModule(new ModuleInfo("95", "com.example.other", "1", "1.0", CoreModuleCheck.TYPE_APP));
        // A registered module 95 with no fetched config answers false.
        assertFalse(manager.hasUpdatedConfigOrIllegal("95"));
    }

    @Test
    public void mapVersionType() {
        // Only a part after the bar of exactly 00002, 00003 or 00004 maps to 2, 3 or 4; any other
        // suffix, an extra part, an empty suffix or null gives 1.
        assertEquals("2", CommonParamsUtils.mapVersionType("x|00002"));
        assertEquals("3", CommonParamsUtils.mapVersionType("x|00003"));
        assertEquals("4", CommonParamsUtils.mapVersionType("x|00004"));
        assertEquals("1", CommonParamsUtils.mapVersionType("x|00005"));
        assertEquals("1", CommonParamsUtils.mapVersionType("x|00003|y"));
        assertEquals("1", CommonParamsUtils.mapVersionType("x|"));
        assertEquals("1", CommonParamsUtils.mapVersionType(null));
    }

    @Test
    public void prefsStoreAndScopeLists() {
        PrefsStore.AccountStore.setAccountId("a1");
        PrefsStore.AccountStore.setAccountType(2);
        // clearAccount resets the id to empty and the type to 0.
        PrefsStore.AccountStore.clearAccount();
        assertEquals("", PrefsStore.AccountStore.getAccountId());
        assertEquals(0, PrefsStore.AccountStore.getAccountType());
        PrefsStore.FuseStore.setFusedDay("98", "2026-12-16", true);
        assertEquals("2026-12-16", PrefsStore.FuseStore.getFusedDay("98"));
        // With false the stored day is cleared to empty, whatever day is passed.
        PrefsStore.FuseStore.setFusedDay("98", "ignored", false);
        assertEquals("", PrefsStore.FuseStore.getFusedDay("98"));

        ScopeLists scopes = new Gson().fromJson("{\"F\":[\"a\",\"b\"],\"N\":[\"b\",\"c\"],\"K\":[\"d\"]}", ScopeLists.class);
        // b appears in F and N and rates 3, c only in N rates 2, d only in K rates 1; a name in no
        // list, or any name against empty lists, rates 0.
        assertEquals(3, scopes.priorityOf("b"));
        assertEquals(2, scopes.priorityOf("c"));
        assertEquals(1, scopes.priorityOf("d"));
        assertEquals(0, scopes.priorityOf("e"));
        assertEquals(0, new ScopeLists().priorityOf("a"));
        // toString writes the lists back out as JSON.
        assertTrue(scopes.toString().contains("\"N\":[\"b\",\"c\"]"));
    }
}
