/*
 * Each add method serialises an event with Gson into a row of the module's events table, along
 * with its type, id, start time and delay; the real-time adds then post a report for that module.
 * A report runs on the store's own looper thread and makes four uploads: non-trace rows and then
 * trace rows of the real-time database, followed by the same two passes on the delayed database,
 * each to its own URL from the module's config. Each batch is read in insertion order up to the
 * trigger size.
 */
package com.vivo.vcodeimpl.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.common.CommonParamsUtils;
import com.vivo.vcodeimpl.common.GsonUtils;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.ModuleConfigCenter;
import com.vivo.vcodeimpl.db.ModuleDatabases;
import com.vivo.vcodeimpl.db.entity.DbEvent;
import com.vivo.vcodeimpl.eventdb.EventDbHelper;
import com.vivo.vcodeimpl.net.HttpPoster;
import com.vivo.vcodeimpl.net.PostEventDataDto;
import com.vivo.vcodeimpl.trackerdb.TrackerDbManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps events in the module's databases, real-time ones in EventDbHelper's and delayed ones in
 * TrackerDbManager's, and uploads a module's due events with the common parameters, dropping
 * what the backend accepted. Real-time events go at once; delayed ones when scheduleReport runs.
 */
public class EventStore {
    private static final String TAG = RuleUtil.genTag(EventStore.class);
    private static final String TYPE_SINGLE = "single";
    private static final String TYPE_DATA = "data";
    private static final String TYPE_TRACE = "trace";
    private static final EventStore INSTANCE = new EventStore();
    /**
     * The looper behind handler; all report work runs on its thread, one report at a time.
     */
    private final LooperHolder looperHolder = new LooperHolder();
    /**
     * Not final, because scheduleReport may swap in a new handler from recreateHandler.
     */
    private Handler handler = new Handler(looperHolder.getLooper());

    public static EventStore getInstance() {
        return INSTANCE;
    }

    public void addRealTimeEvent(SingleEvent event) {
        insert(EventDbHelper.getInstance(), event.getModuleId(), TYPE_SINGLE, event.getEventId(), event.getStartTime(), 0, GsonUtils.toJson(event));
        scheduleReport(event.getModuleId());
    }

    public void addRealTimeEvent(DataEvent event) {
        // DataEvent rows take the insert time as their start time with no delay, so they are due
        // at once.
        insert(EventDbHelper.getInstance(), event.getModuleId(), TYPE_DATA, event.getEventId(), System.currentTimeMillis(), 0, GsonUtils.toJson(event));
        scheduleReport(event.getModuleId());
    }

    public void addRealTimeEvent(DbEvent event) {
        // Trace events carry their own delay, so a real-time trace row is uploaded only after
        // start_time + delay_time has passed, even though a report is posted now.
        insert(EventDbHelper.getInstance(), event.getModuleId(), TYPE_TRACE, event.getEventId(), event.getStartTime(), event.getDelayTime(), GsonUtils.toJson(event));
        scheduleReport(event.getModuleId());
    }

    public void addDelayEvent(SingleEvent event) {
        // Delayed events are only stored; they go out when a later scheduleReport runs for this
        // module.
        insert(TrackerDbManager.getInstance(), event.getModuleId(), TYPE_SINGLE, event.getEventId(), event.getStartTime(), 0, GsonUtils.toJson(event));
    }

    public void addDelayEvent(DataEvent event) {
        insert(TrackerDbManager.getInstance(), event.getModuleId(), TYPE_DATA, event.getEventId(), System.currentTimeMillis(), 0, GsonUtils.toJson(event));
    }

    public void addDelayEvent(DbEvent event) {
        insert(TrackerDbManager.getInstance(), event.getModuleId(), TYPE_TRACE, event.getEventId(), event.getStartTime(), event.getDelayTime(), GsonUtils.toJson(event));
    }

    private void insert(ModuleDatabases dbs, String moduleId, String type, String eventId, long startTime, long delayTime, String content) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("event_id", eventId);
        values.put("start_time", startTime);
        values.put("delay_time", delayTime);
        values.put("content", content);
        dbs.getDb(moduleId).insert("events", null, values);
    }

    /**
     * Uploads the module's due events on the store's thread.
     */
    public void scheduleReport(final String moduleId) {
        if (looperHolder.checkHandler(handler)) {
            handler = looperHolder.recreateHandler(handler);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the store's thread, so database reads and network posts stay off the
                // caller's thread.
                report(moduleId);
            }
        });
    }

    private void report(String moduleId) {
        ModuleConfig config = ModuleConfigCenter.getInstance().getModuleConfig(moduleId);
        // Without an enabled config the events are kept, not dropped; a report after the config
        // arrives sends them.
        if (config == null || !config.isEnabled()) {
            LogUtil.i(TAG, "no enabled config, keep events of " + moduleId);
            return;
        }
        // With no network the rows also stay, and nothing retries on its own until the next
        // scheduleReport.
        if (NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext()) == NetworkUtils.TYPE_NONE) {
            LogUtil.i(TAG, "no network, keep events of " + moduleId);
            return;
        }
        ModuleConfig.Module module = config.getModule();
        // The same table is split by type. The "type != ?" pass takes single and data rows and the
        // "type = ?" pass takes trace rows, each going to its own URL.
        upload(EventDbHelper.getInstance().getDb(moduleId), moduleId, module, "type != ?", module.getSingleImdUrl());
        upload(EventDbHelper.getInstance().getDb(moduleId), moduleId, module, "type = ?", module.getTraceImdUrl());
        upload(TrackerDbManager.getInstance().getDb(moduleId), moduleId, module, "type != ?", module.getSingleDelayUrl());
        upload(TrackerDbManager.getInstance().getDb(moduleId), moduleId, module, "type = ?", module.getTraceDelayUrl());
    }

    /**
     * Sends the due rows that match the type selection (against "trace") in one request and
     * deletes them when the backend answers code 0.
     */
    private void upload(SQLiteDatabase db, String moduleId, ModuleConfig.Module module, String typeSelection, String url) {
        List<Long> ids = new ArrayList<>();
        JSONArray events = new JSONArray();
        // The first ? is the type test and the second is the current time; CAST makes SQLite
        // compare the bound string as a number rather than as text. Rows come in _id order, at
        // most getTriggerUpSize of them, so a large backlog goes out over several reports.
        try (Cursor cursor = db.query("events", new String[]{"_id", "content"},
                typeSelection + " AND start_time + delay_time <= CAST(? AS INTEGER)",
                new String[]{TYPE_TRACE, String.valueOf(System.currentTimeMillis())},
                null, null, "_id", String.valueOf(module.getTriggerUpSize()))) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                // A row whose content is not valid JSON throws here and ends this pass for the
                // table, with every row left in place.
                events.put(new JSONObject(cursor.getString(1)));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "read events error", e);
            return;
        }
        if (ids.isEmpty()) {
            return;
        }
        try {
            PostEventDataDto common = new PostEventDataDto();
            // Common parameters are filled for this module, and the body takes the form {"common":
            // ..., "events": [...]}.
            CommonParamsUtils.setCommonParams(common, moduleId, null);
            JSONObject body = new JSONObject();
            body.put("common", new JSONObject(GsonUtils.toJson(common)));
            body.put("events", events);
            JSONObject answer = HttpPoster.postJson(url, body.toString());
            // With no answer or any code other than 0, the rows stay and are sent again by the
            // next report.
            if (answer != null && answer.optInt("code", -1) == 0) {
                for (Long id : ids) {
                    // Only the ids read into this batch are deleted, so rows inserted in the
                    // meantime stay for a later report.
                    db.delete("events", "_id = ?", new String[]{String.valueOf(id)});
                }
                LogUtil.i(TAG, "uploaded " + ids.size() + " events of " + moduleId);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "upload error " + moduleId, e);
        }
    }

    public void release() {
        // Pending reports are dropped before the looper quits, so queued uploads never run.
        handler.removeCallbacksAndMessages(null);
        looperHolder.quit();
    }
}
