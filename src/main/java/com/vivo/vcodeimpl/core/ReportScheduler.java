/*
 * Schedules upload runs for modules on a handler bound to a looper from LooperHolder. Per-module
 * delay timers live in a static map keyed by module id and guarded by a lock. Posting with
 * needCancelLast replaces a pending timer; otherwise a pending timer is kept. Three ReportRunners
 * (background, initial and network-triggered) clear that map and report every enabled module whose
 * config is enabled. All reports go through EventStore.scheduleReport, and the scheduler registers
 * itself with NetworkChangeNotifier when constructed.
 */
package com.vivo.vcodeimpl.core;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.ModuleConfigCenter;
import com.vivo.vcodeimpl.network.NetworkChangeListener;
import com.vivo.vcodeimpl.network.NetworkChangeNotifier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

class ReportScheduler implements NetworkChangeListener {
    private static final String TAG = RuleUtil.genTag(ReportScheduler.class);
    /**
     * The map is static, so every scheduler instance and the static nested runnables share it. An
     * entry marks the module's currently live timer.
     */
    private static final Map<String, DelayRunnable> delayRunnables = new ConcurrentHashMap<>();
    /**
     * Makes the check, remove and put on the map one step for postDelayReport and cancelDelay; the
     * runnables change the map without taking it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private LooperHolder looperHolder;
    private Handler handler;
    private final ReportRunner backgroundReporter = new
            ReportRunner("backgroundReporter");
    private final ReportRunner initReporter = new
            ReportRunner("initReporter");
    private final ReportRunner netAvailableReporter = new
            ReportRunner("netAvailableReporter");

    ReportScheduler() {
        looperHolder = new LooperHolder();
        handler = new Handler(looperHolder.getLooper());
        NetworkChangeNotifier.register(this);
    }

    /**
     * With a pending timer and needCancelLast false, the call does nothing; with true, the old
     * timer is removed and a new one is posted. A module with no config, or a disabled one, gets
     * no timer. The delay is in minutes, so a report delay time of 30 posts after 1,800,000 ms.
     */
    private void postDelayReport(String moduleId, boolean needCancelLast) {
        lock.lock();
        try {
            if (delayRunnables.containsKey(moduleId)) {
                if (needCancelLast) {
                    LogUtil.i(TAG, "remove last delay runnable:" + moduleId);
                    handler.removeCallbacks(delayRunnables.get(moduleId));
                    delayRunnables.remove(moduleId);
                } else {
                    return;
                }
            }

            ModuleConfig moduleConfig = ModuleConfigCenter.getInstance().getModuleConfig(moduleId);
            if (moduleConfig == null || !moduleConfig.isEnabled()) {
                LogUtil.i(TAG, "module forbid or config empty " + moduleId);
                return;
            }

            LogUtil.i(TAG, "startDelay: " + moduleId);
            DelayRunnable delayRunnable = new DelayRunnable(moduleId);
            long delayTime = moduleConfig.getModule().getReportDelayTime(); // 每个模块都有自己独立的回传周期
            LogUtil.d(TAG, " report delay time = " + delayTime);
            delayRunnables.put(moduleId, delayRunnable);
            // When LooperHolder's check returns true, the handler is replaced before posting, and
            // later calls use the new one.
            if (looperHolder.checkHandler(handler)) {
                handler = looperHolder.recreateHandler(handler);
            }
            handler.postDelayed(delayRunnable, delayTime * 60 * 1000L);
        } catch (Exception e) {
            LogUtil.e(TAG, "startDelay is error", e);
        } finally {
            lock.unlock();
        }
    }

    public void cancelBackgroundReport() {
        handler.removeCallbacks(backgroundReporter);
    }

    @Override
    public void onNetworkChanged(@NonNull Bundle bundle) {
        // Only network_type 1 triggers a report. Removing the pending runner first means a burst
        // of changes leaves a single report, three minutes after the last change.
        int state = bundle.getInt("network_type");
        if (state == 1) {
            handler.removeCallbacks(netAvailableReporter);
            handler.postDelayed(netAvailableReporter, 3 * 60 * 1000L);
            LogUtil.i(TAG, "on connectivity changed to wifi. 3 min later " + "will report");
        }
    }

    public void cancelDelay(String moduleId) {
        lock.lock();
        try {
            // Nothing happens when the module has no pending timer.
            if (delayRunnables.containsKey(moduleId)) {
                handler.removeCallbacks(delayRunnables.get(moduleId));
                delayRunnables.remove(moduleId);
            }
        } finally {
            lock.unlock();
        }
    }

    public void startDelay(String moduleId, boolean needCancelLast) {
        postDelayReport(moduleId, needCancelLast);
    }

    public void startBackgroundReport() {
        // Each call posts another run 30 seconds out without removing an earlier one.
        handler.postDelayed(backgroundReporter, 30 * 1000L);
    }

    public void startInitReport() {
        handler.postDelayed(initReporter, 20 * 1000L);
    }

    public void release() {
        // Passing null removes every callback and message on the handler, including timers,
        // runners and any network-triggered report.
        handler.removeCallbacksAndMessages(null);
    }

    private static class DelayRunnable implements Runnable {
        private String moduleId;

        private DelayRunnable(String moduleId) {
            this.moduleId = moduleId;
        }

        @Override
        public void run() {
            LogUtil.d(TAG, "DelayRunnable running");
            // A fired timer leaves the map, so the next startDelay posts a new one. A timer that
            // was replaced, cancelled or cleared by a ReportRunner is no longer there and reports
            // nothing.
            if (!delayRunnables.remove(moduleId, this)) {
                return;
            }
            EventStore.getInstance().scheduleReport(moduleId);
        }
    }

    /**
     * The name appears only in the log line, and the three instances run the same logic.
     */
    private static class ReportRunner implements Runnable {
        private String name;

        private ReportRunner(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            LogUtil.d(TAG, "ReportRunner start " + name);
            // Only the bookkeeping is cleared here; DelayRunnables already posted stay queued on
            // the handler and do nothing when they run.
            delayRunnables.clear();
            List<String> enableModules = CoreModuleCheck.getEnabledModules();
            if (enableModules == null) {
                return;
            }

            for (String moduleId : enableModules) {
                ModuleConfig moduleConfig = ModuleConfigCenter.getInstance().getModuleConfig(moduleId);
                if (!TextUtils.isEmpty(moduleId) && moduleConfig != null && moduleConfig
                        .isEnabled()) {
                    LogUtil.d(TAG, "schedule " + moduleId + " task！");
                    EventStore.getInstance().scheduleReport(moduleId);
                }
            }
        }
    }
}
