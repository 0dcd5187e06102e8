/*
 * Routes the data, single and trace events that modules report, based on each module's fetched
 * configuration. Every on*Event entry first calls checkReportType, which refreshes the module info
 * and picks one of four outcomes. The matching branch adds common parameters and hands the event
 * to the shared EventStore as a real-time or delayed event. For delayed events it also restarts
 * the module's timer in ReportScheduler. Single events may also be forwarded through EventTransfer
 * unless the host process matches the fixed package checked at construction, and init registers
 * enabled modules, requests their configs and queues the initial report.
 */
package com.vivo.vcodeimpl.core;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.common.CommonParamsUtils;
import com.vivo.vcodeimpl.common.MapJsonUtils;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.ModuleConfigCenter;
import com.vivo.vcodeimpl.config.ParamsValidator;
import com.vivo.vcodeimpl.config.update.ModuleConfigUpdater;
import com.vivo.vcodeimpl.db.entity.DbEvent;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.eventdb.EventDbHelper;
import com.vivo.vcodeimpl.moduledb.ModuleDbHelper;
import com.vivo.vcodeimpl.trackerdb.TrackerDbManager;
import com.vivo.vcodetransfer.EventTransfer;

import java.util.List;
import java.util.Map;
import java.util.Random;

public final class ReportManager {
    private static final String TAG = RuleUtil.genTag(ReportManager.class);
    /**
     * These are the outcomes of checkReportType. Only onSingleEvent handles SAVE_AND_REPORT;
     * onDataEvent and onTraceEvent send it to their default branch, which logs it as unsupported.
     */
    private static final int ABANDON_REPORT = -1;
    private static final int DELAY_REPORT = 1;
    private static final int REAL_TIME_REPORT = 2;
    private static final int SAVE_AND_REPORT = 3;
    private EventStore eventStore;
    private ReportScheduler reportScheduler;
    /**
     * This is fixed once, when the singleton is built, from the package name of the context held
     * by TrackerConfigImpl, so that context must be set before the first getInstance call.
     */
    private final boolean isAiEngine = "com.vivo.aiengine".equals(TrackerConfigImpl.getInstance().getContext()
            .getPackageName());

    private ReportManager() {
        eventStore = EventStore.getInstance();
        reportScheduler = new ReportScheduler();
    }

    /**
     * The checks run in this order. If no config was ever fetched, the event is delayed so it is
     * kept until config arrives. If the config is missing after an update, the event is abandoned.
     * An unlisted event is abandoned when the config version equals the module's version code, and
     * is otherwise delayed. If the post switch is off, the discard is recorded and the event is
     * save-and-report only with the sync switch on. Otherwise post type one means delay and any
     * other type means real time.
     */
    private int checkReportType(@NonNull ModuleInfo moduleInfo, @NonNull String moduleId, @NonNull String eventId) {
        // This runs on every event before any lookup, so each report also refreshes the stored
        // module info.
        ModuleConfigCenter.getInstance().updateModuleInfo(moduleInfo);
        if (!ModuleConfigCenter.getInstance().hasUpdatedConfig(moduleId)) {
            LogUtil.i(TAG, "never updated config before, do save event as delay");
            return DELAY_REPORT;
        }

        ModuleConfig moduleConfig = ModuleConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(TAG, "getReportType config is null, abandon!");
            return ABANDON_REPORT;
        }

        ModuleConfig.EventConfig eventConfig = ModuleConfigCenter.getInstance().getEventConfig(moduleId, eventId);
        if (eventConfig == null) {
            LogUtil.w(TAG, "eventConfig is null. eventId = " + eventId);
            if (TextUtils.equals(moduleConfig.getVersion(), moduleInfo.getVersionCode())) {
                QualityManager.getInstance().onDiscard(moduleId, 11, eventId);
                return ABANDON_REPORT;
            }

            LogUtil.i(TAG, "may be new event, do save event as delay");
            return DELAY_REPORT;
        }

        if (!eventConfig.isPostSwitchOn()) {
            LogUtil.i(TAG, "event postSwitch close. eventId = " + eventId);
            QualityManager.getInstance().onDiscard(moduleId, 12, eventId);
            // The discard is recorded even when SAVE_AND_REPORT is returned, because such an event
            // is never stored for upload, only forwarded.
            return (eventConfig.isSynSwitchOn()) ? SAVE_AND_REPORT : ABANDON_REPORT;
        }

        return (eventConfig.isPostTypeOne()) ? DELAY_REPORT : REAL_TIME_REPORT;
    }

    public static ReportManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Copies the trace event into a database row. When the _vcode_regular_report param is present,
     * the row gets a random delay spread over that many hours. For example, the value "3" calls
     * nextInt(10,800,000), giving a delay from 0 to just under three hours in ms, while a missing
     * key gives delay 0.
     */
    private static DbEvent toDbEvent(TraceEvent traceEvent) {
        DbEvent dbEvent = new DbEvent();
        dbEvent.setModuleId(traceEvent.getModuleId());
        dbEvent.setEventId(traceEvent.getEventId());
        dbEvent.setStartTime(traceEvent.getStartTime());
        dbEvent.setParams(traceEvent.getParams());
        dbEvent.setPierceParams(traceEvent.getPierceParams());
        Map<String, String> params = traceEvent.getParams();
        dbEvent.setModuleVersion(CommonParamsUtils.getVersionJson(traceEvent.getModuleId()));
        if (params != null && params.containsKey("_vcode_regular_report")) {
            int delayHour = 0;
            try {
                delayHour = Integer.parseInt(params.get("_vcode_regular_report"));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "parse delay time error!");
            }

            // 596 hours is the largest whole number of hours that still fits in an int of milliseconds
            if (delayHour < 1) {
                delayHour = 1;
            } else if (delayHour > 596) {
                delayHour = 596;
            }

            Random random = new Random();
            int delayInMs = random.nextInt(delayHour * 1000 * 60 * 60);
            LogUtil.d(TAG, "set " + traceEvent.getEventId() + " delay " + delayInMs);
            dbEvent.setDelayTime(delayInMs);
        } else {
            dbEvent.setDelayTime(0);
        }
        return dbEvent;
    }

    /**
     * Passing true removes and reposts the module's pending timer, so each delayed data event
     * pushes the next upload out by the module's full report delay.
     */
    private void saveDataEvent(DataEvent dataEvent) {
        eventStore.addDelayEvent(dataEvent);
        reportScheduler.startDelay(dataEvent.getModuleId(), true);
    }

    /**
     * The flag is reset first, so in the fixed-package process the event is neither marked nor
     * forwarded. In every other process it is marked and its fields are sent through
     * EventTransfer.
     */
    private void reportSingleEvent(SingleEvent singleEvent) {
        singleEvent.setNeedSync2AIE(false);
        if (!isAiEngine()) {
            singleEvent.setNeedSync2AIE(true);
            EventTransfer.getInstance().singleEvent(singleEvent.getModuleId(), singleEvent.getEventId(), singleEvent
                    .getStartTime(), singleEvent.getDuration(), singleEvent.getAllParams());
        }
    }

    /**
     * Real-time data events go straight to the store and, unlike saveDataEvent, start no timer.
     */
    private void storeDataEvent(DataEvent dataEvent) {
        eventStore.addRealTimeEvent(dataEvent);
    }

    private void initModules() {
        List<String> enableModules = CoreModuleCheck.getEnabledModules();
        // An empty enabled list returns before any config request is made or the initial report is
        // queued.
        if (enableModules.size() == 0) {
            return;
        }

        // Each enabled module is registered, has its config requested and has its databases
        // created through initModule.
        for (String moduleId : enableModules) {
            ModuleInfo moduleInfo = CoreModuleCheck.getModuleInfo(moduleId);
            if (moduleInfo != null) {
                initModule(moduleInfo);
            }
        }

        List<String> needRequestConfigModules = CoreModuleCheck.getNeedRequestConfigModules();
        if (needRequestConfigModules != null && needRequestConfigModules.size() != 0) {
            for (String moduleId : needRequestConfigModules) {
                ModuleInfo moduleInfo = CoreModuleCheck.getModuleInfo(moduleId);
                if (moduleInfo != null) {
                    ModuleConfigCenter.getInstance().requestConfig(moduleInfo);
                }
            }
        }

        // Only the fixed-package process starts the config updater.
        if (isAiEngine()) {
            ModuleConfigUpdater.getInstance().startUpdate();
        }
        // The initial report runs 20 seconds later on the scheduler's handler.
        reportScheduler.startInitReport();
    }

    /**
     * Adds the module to CoreModuleCheck, requests its config and then creates its databases
     * through initDb, which skips creation for an illegal id or an init module.
     */
    public void initModule(ModuleInfo moduleInfo) {
        LogUtil.d(TAG, "initModule: " + moduleInfo.getModuleId());
        CoreModuleCheck.addModule(moduleInfo);
        ModuleConfigCenter.getInstance().requestConfig(moduleInfo);
        initDb(moduleInfo.getModuleId());
    }

    /**
     * Data events get no common parameters and no size check here. A SAVE_AND_REPORT result
     * reaches the default branch, which only logs a warning, so the event is dropped.
     */
    public void onDataEvent(@NonNull ModuleInfo moduleInfo, DataEvent dataEvent) {
        int reportType = checkReportType(moduleInfo, dataEvent.getModuleId(), dataEvent.getEventId());
        switch (reportType) {
            case REAL_TIME_REPORT:
                storeDataEvent(dataEvent);
                break;

            case DELAY_REPORT:
                saveDataEvent(dataEvent);
                break;

            case ABANDON_REPORT:
                break;

            default:
                LogUtil.w(TAG, "onDataEvent not support reportType " + reportType);
                break;
        }
    }

    /**
     * Both storing branches check the params JSON for oversize before common status and app info
     * are added, so the size check covers only the caller's own params.
     */
    public void onSingleEvent(@NonNull ModuleInfo moduleInfo, SingleEvent singleEvent) {
        int reportType = checkReportType(moduleInfo, singleEvent.getModuleId(), singleEvent.getEventId());
        switch (reportType) {
            case REAL_TIME_REPORT:
                if (ParamsValidator.isOversize(MapJsonUtils.toJson(singleEvent.getParams()))) {
                    LogUtil.e(TAG, "params length is oversize, event id:" + singleEvent.getEventId());
                    QualityManager.getInstance().onDiscard(singleEvent.getModuleId(), 2, singleEvent.getEventId());
                    break;
                }
                CommonParamsUtils.addCommonStatus(singleEvent);
                CommonParamsUtils.addAppInfo(singleEvent);
                eventStore.addRealTimeEvent(singleEvent);
                // The event config is read again after storing, and only isSynSwitchOn decides
                // whether it is also forwarded.
                ModuleConfig.EventConfig eventConfig = ModuleConfigCenter.getInstance()
                        .getEventConfig(singleEvent.getModuleId(), singleEvent.getEventId());
                if (eventConfig != null && eventConfig.isSynSwitchOn()) {
                    reportSingleEvent(singleEvent);
                }
                break;

            case DELAY_REPORT:
                if (ParamsValidator.isOversize(MapJsonUtils.toJson(singleEvent.getParams()))) {
                    LogUtil.e(TAG, "params length is oversize, event id:" + singleEvent.getEventId());
                    QualityManager.getInstance().onDiscard(singleEvent.getModuleId(), 2, singleEvent.getEventId());
                    break;
                }
                CommonParamsUtils.addCommonStatus(singleEvent);
                CommonParamsUtils.addAppInfo(singleEvent);
                eventStore.addDelayEvent(singleEvent);
                // As in saveDataEvent, storing a delayed single event restarts the module's timer
                // from zero.
                reportScheduler.startDelay(singleEvent.getModuleId(), true);
                eventConfig = ModuleConfigCenter.getInstance()
                        .getEventConfig(singleEvent.getModuleId(), singleEvent.getEventId());
                if (eventConfig != null && eventConfig.isSynSwitchOn()) {
                    reportSingleEvent(singleEvent);
                }
                break;

            // The event is not stored for upload here, only forwarded, and in the fixed-package
            // process not even that.
            case SAVE_AND_REPORT:
                reportSingleEvent(singleEvent);
                break;

            case ABANDON_REPORT:
                break;

            default:
                LogUtil.w(TAG, "onSingleEvent not support reportType " + reportType);
                break;
        }
    }

    /**
     * Common fields are added to the trace event before conversion, so the stored row copies the
     * enriched event; the row, not the original event, is what the store keeps.
     */
    public void onTraceEvent(@NonNull ModuleInfo moduleInfo, TraceEvent traceEvent) {
        int reportType = checkReportType(moduleInfo, traceEvent.getModuleId(), traceEvent.getEventId());
        switch (reportType) {
            case REAL_TIME_REPORT:
                CommonParamsUtils.addCommonStatus(traceEvent);
                CommonParamsUtils.addAppInfo(traceEvent);
                DbEvent dbEvent = toDbEvent(traceEvent);
                eventStore.addRealTimeEvent(dbEvent);
                break;

            case DELAY_REPORT:
                CommonParamsUtils.addCommonStatus(traceEvent);
                CommonParamsUtils.addAppInfo(traceEvent);
                dbEvent = toDbEvent(traceEvent);
                eventStore.addDelayEvent(dbEvent);
                reportScheduler.startDelay(dbEvent.getModuleId(), true);
                break;

            case ABANDON_REPORT:
                break;

            default:
                LogUtil.w(TAG, "onTraceEvent not support reportType " + reportType);
                break;
        }
    }

    /**
     * Creates the module's event, tracker and module databases in that order, unless the id fails
     * RuleUtil's check or CoreModuleCheck marks it as an init module.
     */
    public void initDb(String moduleId) {
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            LogUtil.w(TAG, "is invalid moduleId, not init db");
            return;
        }
        if (CoreModuleCheck.isInitModule(moduleId)) {
            LogUtil.w(TAG, "is init module, do not create db " + moduleId);
            return;
        }
        LogUtil.d(TAG, "init Db " + moduleId);
        EventDbHelper.getInstance().initDb(moduleId);
        TrackerDbManager.getInstance().initDb(moduleId);
        ModuleDbHelper.getInstance().initDb(moduleId);
    }

    public void startBackgroundReport() {
        reportScheduler.startBackgroundReport();
    }

    /**
     * Passes false, so a timer already pending for the module is kept rather than restarted.
     */
    public void startDelayReport(String moduleId) {
        reportScheduler.startDelay(moduleId, false);
    }

    public void startInitReport() {
        reportScheduler.startInitReport();
    }

    public void deleteModuleDb(String moduleId) {
        TrackerDbManager.getInstance().deleteDb(moduleId);
        EventDbHelper.getInstance().deleteDb(moduleId);
    }

    public void init() {
        initModules();
        LogUtil.i(TAG, "init: complete");
    }

    public boolean isAiEngine() {
        return isAiEngine;
    }

    /**
     * Reports every enabled module at once. Each module's pending delay timer is cancelled first
     * so it does not trigger a second report later.
     */
    public void scheduleTasks() {
        List<String> enableModules = CoreModuleCheck.getEnabledModules();
        for (String moduleId : enableModules) {
            LogUtil.d(TAG, "schedule " + moduleId + " task！");
            reportScheduler.cancelDelay(moduleId);
            eventStore.scheduleReport(moduleId);
        }
    }

    /**
     * Clears the store and empties the scheduler's handler queue, so pending delay timers and
     * report runners do not run.
     */
    public void release() {
        eventStore.release();
        reportScheduler.release();
    }

    /**
     * The holder builds the instance on the first getInstance call, and class initialisation
     * guarantees it is built only once.
     */
    private static class SingletonHolder {
        private static final ReportManager INSTANCE = new ReportManager();
    }
}
