/*
 * Holds registered ModuleInfo by module id in a static concurrent map; adding a module with an
 * existing id replaces the old entry. The query methods combine this registry with
 * ModuleConfigCenter's configs. getEnabledModules keeps modules that have no config, while
 * getNeedRequestConfigModules picks those with no config or past their next sync time, which
 * ModuleConfigUpdater then refreshes.
 */
package com.vivo.vcodeimpl.core;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.ModuleConfigCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of modules that report through this SDK.
 */
public class CoreModuleCheck {
    /** A module that only initialises the SDK; it keeps no events. */
    public static final int TYPE_INIT = 1;
    /** An app's own module; its events carry the app's package and version. */
    public static final int TYPE_APP = 5;
    private static final Map<String, ModuleInfo> modules = new ConcurrentHashMap<>();

    public static void addModule(ModuleInfo moduleInfo) {
        // moduleInfo and its id must be non-null, because the concurrent map accepts no null keys
        // or values.
        modules.put(moduleInfo.getModuleId(), moduleInfo);
    }

    public static ModuleInfo getModuleInfo(String moduleId) {
        return moduleId == null ? null : modules.get(moduleId);
    }

    /**
     * @return 1 for a registered module with a legal id, 0 otherwise
     */
    public static int checkModule(String moduleId) {
        // Both the id format and the registry are checked, so a legal id that is not registered
        // gives 0.
        return RuleUtil.isLegalModuleId(moduleId) && modules.containsKey(moduleId) ? 1 : 0;
    }

    public static List<String> getModuleIds() {
        // Returns a copy, so callers may change the list without touching the registry.
        return new ArrayList<>(modules.keySet());
    }

    /**
     * Registered modules, less those whose fetched config turns them off.
     */
    public static List<String> getEnabledModules() {
        List<String> enabled = new ArrayList<>();
        for (String moduleId : modules.keySet()) {
            ModuleConfig config = ModuleConfigCenter.getInstance().getModuleConfig(moduleId);
            // A module with no config counts as enabled, so a new module is not left out before
            // its first fetch.
            if (config == null || config.isEnabled()) {
                enabled.add(moduleId);
            }
        }
        return enabled;
    }

    /**
     * Modules whose config is missing or due for its next sync.
     */
    public static List<String> getNeedRequestConfigModules() {
        List<String> due = new ArrayList<>();
        for (String moduleId : modules.keySet()) {
            ModuleConfig config = ModuleConfigCenter.getInstance().getModuleConfig(moduleId);
            // nextSyncTime is compared with the wall clock, so a module becomes due as soon as
            // that time is reached.
            if (config == null || config.getNextSyncTime() <= System.currentTimeMillis()) {
                due.add(moduleId);
            }
        }
        return due;
    }

    public static int getModuleType(String moduleId) {
        ModuleInfo info = getModuleInfo(moduleId);
        // -1 marks an unregistered id and matches neither type constant.
        return info == null ? -1 : info.getType();
    }

    public static boolean isInitModule(String moduleId) {
        return getModuleType(moduleId) == TYPE_INIT;
    }
}
