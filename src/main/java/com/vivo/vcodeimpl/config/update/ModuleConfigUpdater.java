/*
 * A hourly job, started on demand, that asks ModuleConfigCenter to refresh every registered module
 * whose config is missing or past its next sync time.
 */
package com.vivo.vcodeimpl.config.update;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodeimpl.config.ModuleConfigCenter;
import com.vivo.vcodeimpl.core.CoreModuleCheck;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Once an hour, requests the config of every module that is due for its next sync.
 */
public class ModuleConfigUpdater {
    private static final ModuleConfigUpdater INSTANCE = new ModuleConfigUpdater();
    private ScheduledExecutorService scheduler;

    public static ModuleConfigUpdater getInstance() {
        return INSTANCE;
    }

    public synchronized void startUpdate() {
        // startUpdate is synchronized and returns once a scheduler exists, so repeated calls never
        // start a second job.
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run comes one hour after startUpdate, and each later run starts one hour after
        // the previous one ends. A run only queues requests on the config thread, so it finishes
        // quickly.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (String moduleId : CoreModuleCheck.getNeedRequestConfigModules()) {
                    ModuleInfo moduleInfo = CoreModuleCheck.getModuleInfo(moduleId);
                    if (moduleInfo != null) {
                        ModuleConfigCenter.getInstance().requestConfig(moduleInfo);
                    }
                }
            }
        }, 1, 1, TimeUnit.HOURS);
    }
}
