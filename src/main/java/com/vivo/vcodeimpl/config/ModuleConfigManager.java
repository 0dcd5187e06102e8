/*
 * Answers module-configuration queries by delegating to ModuleConfigCenter: it lists permitted
 * apps, turns a module's event configs into event ids, and screens module ids with CoreModuleCheck
 * before asking whether their config changed. Each constructor call stores itself in a static
 * field, so getInstance returns the newest instance, or null before any is built.
 */
package com.vivo.vcodeimpl.config;

import android.support.annotation.Keep;

import com.vivo.vcode.interf.config.IModuleConfig;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.core.CoreModuleCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于接口的对外服务，提供模块配置查询接口
 */
@Keep
public class ModuleConfigManager implements IModuleConfig {

    private static final String TAG = RuleUtil.genTag(ModuleConfigManager.class.getSimpleName());

    private static ModuleConfigManager sInstance;

    public ModuleConfigManager() {
        sInstance = this;
    }

    public static ModuleConfigManager getInstance() {
        return sInstance;
    }

    @Override
    public List<String> getPermittedApps() {
        return ModuleConfigCenter.getInstance().getPermittedApps();
    }


    @Override
    public ArrayList<String> getPermittedEventIds(String approveId) {
        // approveId is passed as the module id for this lookup.
        ModuleConfig moduleConfig = ModuleConfigCenter.getInstance().getModuleConfig(approveId);
        LogUtil.i(TAG, "getPermittedEventIds moduleConfig = " + moduleConfig);
        if (moduleConfig == null) {
            LogUtil.i(TAG, "getPermittedEventIds moduleConfig is null");
            // Both an unknown module and a module with no events give null rather than an empty
            // list.
            return null;
        }
        List<ModuleConfig.EventConfig> eventConfigs = moduleConfig.getEventConfigList();
        if (eventConfigs == null || eventConfigs.size() == 0) {
            LogUtil.i(TAG, "getPermittedEventIds eventConfigs is empty");
            return null;
        }
        ArrayList<String> permittedEvents = new ArrayList<>(eventConfigs.size());
        for (ModuleConfig.EventConfig eventConfig : eventConfigs) {
            if (eventConfig != null) {
                permittedEvents.add(eventConfig.getEventId());
            }
        }
        return permittedEvents;
    }

    /**
     * @param moduleId 模块Id
     * @return 模块非法时返回 true，否则返回配置是否已更新
     */
    @Override
    public boolean hasUpdatedConfigOrIllegal(String moduleId) {
        // Only a check result of 0 counts as illegal and returns true at once, so a true result
        // alone does not tell an illegal module from an updated one.
        if (CoreModuleCheck.checkModule(moduleId) == 0) {
            LogUtil.e(TAG, "hasUpdatedConfigOrIllegal module illegal! " + moduleId);
            return true;
        }
        return ModuleConfigCenter.getInstance().hasUpdatedConfig(moduleId);

    }


}
