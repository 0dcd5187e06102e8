/*
 * Keeps one ModuleConfig per module id in a concurrent map, which readers such as EventStore and
 * CoreModuleCheck query from any thread. requestConfig runs on a single-thread executor, so
 * requests for all modules are handled one at a time. Each request first fills the map from the
 * module database if nothing is cached. It then posts the common parameters to the config URL and,
 * on a code 0 answer, replaces the cached config and stores the raw data. parse builds the
 * ModuleConfig with defaults for missing fields and sets the next sync time that CoreModuleCheck
 * uses to pick modules for refresh.
 */
package com.vivo.vcodeimpl.config;

import com.android.demovideo.util.ProductUtil;
import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.common.CommonParamsUtils;
import com.vivo.vcodeimpl.common.GsonUtils;
import com.vivo.vcodeimpl.core.CoreModuleCheck;
import com.vivo.vcodeimpl.moduledb.ModuleDbHelper;
import com.vivo.vcodeimpl.net.HttpPoster;
import com.vivo.vcodeimpl.net.RequestConfigDto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests each module's config from the analytics backend, keeps it (in memory and in the
 * module's database) and answers queries on it.
 */
public class ModuleConfigCenter {
    private static final String TAG = RuleUtil.genTag(ModuleConfigCenter.class);
    private static final String CONFIG_URL = "https://vcode.example/config/module";
    private static final ModuleConfigCenter INSTANCE = new ModuleConfigCenter();
    /**
     * Only requestConfig fills this map, so a module has no entry until its stored or fetched
     * config has been parsed.
     */
    private final Map<String, ModuleConfig> configs = new ConcurrentHashMap<>();
    /**
     * There is one thread, so two requests for the same module never run at once and the later
     * fetch is always the one kept.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ModuleConfigCenter getInstance() {
        return INSTANCE;
    }

    public static String getDefaultTraceDelayUrl() {
        return ProductUtil.getServerUrl("https://vcode.example/report/trace/delay");
    }

    public static String getDefaultTraceImdUrl() {
        return ProductUtil.getServerUrl("https://vcode.example/report/trace/imd");
    }

    public static String getDefaultSingleDelayUrl() {
        return ProductUtil.getServerUrl("https://vcode.example/report/single/delay");
    }

    public static String getDefaultSingleImdUrl() {
        return ProductUtil.getServerUrl("https://vcode.example/report/single/imd");
    }

    public boolean hasUpdatedConfig(String moduleId) {
        return configs.containsKey(moduleId);
    }

    public ModuleConfig getModuleConfig(String moduleId) {
        // ConcurrentHashMap rejects null keys, so a null id is answered with null here instead of
        // an exception.
        return moduleId == null ? null : configs.get(moduleId);
    }

    public ModuleConfig.EventConfig getEventConfig(String moduleId, String eventId) {
        ModuleConfig config = getModuleConfig(moduleId);
        return config == null || eventId == null ? null : config.getEventConfig(eventId);
    }

    /**
     * Packages of the registered modules whose config is enabled.
     */
    public List<String> getPermittedApps() {
        List<String> apps = new ArrayList<>();
        for (String moduleId : CoreModuleCheck.getModuleIds()) {
            ModuleConfig config = getModuleConfig(moduleId);
            ModuleInfo info = CoreModuleCheck.getModuleInfo(moduleId);
            // Modules with no config yet are left out, and the contains check keeps a single entry
            // per package when several modules share one.
            if (config != null && config.isEnabled() && info != null && !apps.contains(info.getPkgName())) {
                apps.add(info.getPkgName());
            }
        }
        return apps;
    }

    public void updateModuleInfo(ModuleInfo moduleInfo) {
        CoreModuleCheck.addModule(moduleInfo);
    }

    /**
     * Takes the stored config at once, if there is one, then asks the backend for a fresh one on
     * the config thread.
     */
    public void requestConfig(final ModuleInfo moduleInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String moduleId = moduleInfo.getModuleId();
                try {
                    // The stored copy is loaded only when nothing is cached, so a config exists
                    // even if the fetch below fails. A cached entry is never replaced by the older
                    // stored one.
                    if (!configs.containsKey(moduleId)) {
                        String stored = ModuleDbHelper.getInstance().loadConfig(moduleId);
                        if (stored != null) {
                            configs.put(moduleId, parse(moduleId, new JSONObject(stored)));
                        }
                    }
                    // The fetch happens even after a stored config was loaded, because the stored
                    // one may be out of date.
                    String data = fetch(moduleInfo);
                    if (data != null) {
                        // The map is updated before the database save, so a failure while saving
                        // still leaves the new config in memory. The raw data is saved so that
                        // parse can rebuild the same config later.
                        configs.put(moduleId, parse(moduleId, new JSONObject(data)));
                        ModuleDbHelper.getInstance().saveConfig(moduleId, data);
                        LogUtil.i(TAG, "config updated " + configs.get(moduleId));
                    }
                } catch (Exception e) {
                    // Any failure, whether network, JSON or database, is logged and drops only
                    // this request; a later explicit or scheduled request tries again.
                    LogUtil.e(TAG, "requestConfig error " + moduleId, e);
                }
            }
        });
    }

    /**
     * @return the "data" object of a code 0 answer, as text, or null
     */
    private String fetch(ModuleInfo moduleInfo) throws Exception {
        RequestConfigDto dto = new RequestConfigDto();
        CommonParamsUtils.setRequestParams(dto);
        // The module id and version code go URL-encoded in the query, and the body carries the
        // common request parameters.
        String url = ProductUtil.getServerUrl(CONFIG_URL) + "?mid=" + URLEncoder.encode(moduleInfo.getModuleId(), "UTF-8")
                + "&mvc=" + URLEncoder.encode(String.valueOf(moduleInfo.getVersionCode()), "UTF-8");
        JSONObject answer = HttpPoster.postJson(url, GsonUtils.toJson(dto));
        JSONObject data = answer == null ? null : answer.optJSONObject("data");
        // Only code 0 together with a data object counts. A missing code reads as -1, so an answer
        // without one is rejected.
        return data != null && answer.optInt("code", -1) == 0 ? data.toString() : null;
    }

    private static ModuleConfig parse(String moduleId, JSONObject data) {
        ModuleConfig config = new ModuleConfig(moduleId);
        // Missing fields fall back to defaults: version to null and enabled to false, so data
        // without an enabled flag turns the module off. delayTime and syncInterval keep the
        // Module's own values.
        config.setVersion(data.optString("version", null));
        config.setEnabled(data.optBoolean("enabled", false));
        ModuleConfig.Module module = config.getModule();
        module.setReportDelayTime(data.optInt("delayTime", module.getReportDelayTime()));
        module.setSyncConfigInterval(data.optInt("syncInterval", module.getSyncConfigInterval()));
        JSONArray args = data.optJSONArray("args");
        // args replaces the module's list only when it is present.
        if (args != null) {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < args.length(); i++) {
                list.add(args.optString(i));
            }
            module.setArgs(list);
        }
        module.applyOverseaUrls();
        List<ModuleConfig.EventConfig> events = new ArrayList<>();
        JSONArray array = data.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects, or that lack an eventId, are skipped instead of
            // failing the whole config.
            if (item == null || item.optString("eventId", "").isEmpty()) {
                continue;
            }
            ModuleConfig.EventConfig event = new ModuleConfig.EventConfig(item.optString("eventId"));
            event.setPostType(item.optString("postType", "1"));
            event.setPostSwitch(item.optString("postSwitch", "0"));
            event.setSynSwitch(item.optString("synSwitch", "0"));
            events.add(event);
        }
        config.setEventConfigs(events);
        long now = System.currentTimeMillis();
        config.setLastSyncTime(now);
        // syncInterval is in hours: a value of 24 puts the next sync 86,400,000 ms after now, and
        // the long literal makes the final product a long.
        config.setNextSyncTime(now + module.getSyncConfigInterval() * 3600 * 1000L);
        return config;
    }
}
