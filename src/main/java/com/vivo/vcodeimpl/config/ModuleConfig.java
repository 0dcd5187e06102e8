/*
 * Holds one module's configuration: its id, version, enabled flag, last and next sync times,
 * module-wide reporting settings in Module, and per-event rules in EventConfig keyed by event id.
 * Event configs sit in a ConcurrentHashMap, so lookups and list snapshots may run while
 * setEventConfigs merges new entries. EventConfig guards its params and mobile-status lists with
 * one static lock shared by every instance, and its getters for those lists hand out copies.
 * Module loads its four report URLs from ModuleConfigCenter defaults when built and can reload
 * them later.
 */
package com.vivo.vcodeimpl.config;

import android.support.annotation.NonNull;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.SystemUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 记录每个模块的配置信息
 */
public class ModuleConfig {

    public static final String TAG = RuleUtil.genTag(ModuleConfig.class.getSimpleName());
    /**
     * One lock for every EventConfig of every module, so setting params on one event briefly
     * blocks list reads on all others. It guards only params, paramsName and mobileStatusList; the
     * plain string fields are read and written without it.
     */
    protected static final Object configLock = new Object();
    private String moduleId;
    private String version;
    private boolean enabled = false;
    private long lastSyncTime = 0L;//上一次同步配置时间
    private long nextSyncTime = 0L;//下一次需要同步配置的时间
    private Module module;
    /**
     * Keyed by event id. ConcurrentHashMap accepts no null keys or values, so every EventConfig
     * put here must have a non-null event id.
     */
    private Map<String, EventConfig> eventConfigs = new ConcurrentHashMap<>();

    /**
     * A default Module is created up front so getModule has a value before setModule is ever
     * called.
     */
    public ModuleConfig(@NonNull String id) {
        moduleId = id;
        module = new Module();
    }

    public EventConfig getEventConfig(String eventId) {
        return eventConfigs.get(eventId);
    }

    @NonNull
    public Module getModule() {
        return module;
    }

    public void setLastSyncTime(long time) {
        lastSyncTime = time;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    /**
     * Null or empty input clears every event; any other list is merged rather than swapped in. An
     * entry whose id is already present replaces the held one, null entries are skipped, and held
     * events missing from the list stay. For example, holding A and B and passing [B', null, C]
     * leaves A, B' and C.
     */
    public void setEventConfigs(List<EventConfig> events) {
        if (events == null || events.size() == 0) {
            eventConfigs.clear();
            return;
        }

        for (EventConfig config : events) {
            if (config == null) {
                continue;
            }
            eventConfigs.put(config.getEventId(), config);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNextSyncTime(long nextSyncTime) {
        this.nextSyncTime = nextSyncTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public long getNextSyncTime() {
        return nextSyncTime;
    }

    /**
     * 获取 Events 配置的集合
     *
     * @return 获取事件列表，为空时返回 null
     */
    public List<EventConfig> getEventConfigList() {
        // Returns null instead of an empty list when no events are held, so callers must check for
        // null as well as for emptiness.
        if (eventConfigs.size() == 0) {
            return null;
        }

        List<EventConfig> list = new ArrayList<>(eventConfigs.size());
        // Each key is looked up again. If another thread removes that event in between, the lookup
        // gives null and the entry is skipped, so the list can be shorter than the size used for
        // its capacity.
        for (String key : eventConfigs.keySet()) {
            if (key == null) {
                continue;
            }
            EventConfig state = eventConfigs.get(key);
            if (state != null) {
                list.add(state);
            }
        }
        return list;
    }

    @NonNull
    public String getModuleId() {
        return moduleId;
    }

    public String getVersion() {
        return version;
    }

    @NonNull
    @Override
    public String toString() {
        // Reports the event count, not the events themselves, e.g. "[moduleId :m1, moduleVer = 2
        // events size = 3]".
        return "[moduleId :" + this.getModuleId() + ", moduleVer = " + this.getVersion()
                + " events size = " + eventConfigs.size() + "]";
    }

    /**
     * Per-event rules kept as strings; the helpers at the end turn them into booleans and an int.
     * Until set, post type is "1", both switches are "0" (off), network type is "1", security is
     * "-1" and desensitize is empty.
     */
    public static class EventConfig implements Serializable {

        private String eventId = "";//事件
        private String postType = "1";//上报类型
        private String synSwitch = "0";//同步开关
        private String postSwitch = "0";//上报开关
        private String jump = "0"; //是否跳转
        private String ground = "0";//前后台
        private String netType = String.valueOf(1);//网络条件
        private String security = "-1";//是否是安全敏感数据
        private String desensitize = "";//脱敏规则
        private List<Param> params;
        private List<String> paramsName;
        private List<String> mobileStatusList;
        private String type;
        private boolean checkFlag = true;

        public EventConfig(String eventId) {
            this.eventId = eventId;
        }

        public void setPostType(String postType) {
            this.postType = postType;
        }

        public void setMobileStatusList(List<String> mobileStatus) {
            // Keeps the caller's list itself rather than a copy, so later changes the caller makes
            // to that list are seen here; readers always get copies.
            synchronized (configLock) {
                this.mobileStatusList = mobileStatus;
            }
        }

        public void setCheckFlag(boolean checkFlag) {
            this.checkFlag = checkFlag;
        }

        public boolean isCheckFlag() {
            return checkFlag;
        }

        public List<String> getMobileStatusList() {
            synchronized (configLock) {
                // Returns a fresh copy on each call, so a caller editing the result cannot alter
                // the stored list; null stays null.
                return mobileStatusList != null ? new ArrayList<>(mobileStatusList) : null;
            }
        }

        public void setJump(String jump) {
            this.jump = jump;
        }

        /**
         * Also rebuilds paramsName from the new params in the same locked step, so the two lists
         * always agree in size and order. Each element must be non-null because its name is read,
         * and null params clears paramsName too.
         */
        public void setParams(List<Param> events) {
            synchronized (configLock) {
                this.params = events;
                if (params != null) {
                    paramsName = new ArrayList<>();
                    for (int i = 0; i < params.size(); i++) {
                        paramsName.add(params.get(i).name);
                    }
                } else {
                    paramsName = null;
                }

            }
        }

        /**
         * Builds new Param objects with the same description and name, so changes to the returned
         * items leave the stored params untouched. Returns null when no params are set.
         */
        public List<Param> getParams() {
            synchronized (configLock) {
                List<Param> listParam = null;
                if (params != null) {
                    listParam = new ArrayList<>();
                    for (Param context : params) {
                        Param temp = new ModuleConfig.Param();
                        temp.setDescription(context.ds);
                        temp.setName(context.name);
                        listParam.add(temp);
                    }

                }
                return listParam;
            }
        }

        public void setGround(String ground) {
            this.ground = ground;
        }

        public List<String> getParamsName() {
            synchronized (configLock) {
                return paramsName != null ? new ArrayList<>(paramsName) : null;
            }
        }

        public void setSecurity(String security) {
            this.security = security;
        }

        public String getEventId() {
            return eventId;
        }

        public void setSynSwitch(String synSwitch) {
            this.synSwitch = synSwitch;
        }

        public String getPostType() {
            return postType;
        }

        public void setPostSwitch(String postSwitch) {
            this.postSwitch = postSwitch;
        }

        public String getJump() {
            return jump;
        }

        public void setNetType(String netType) {
            this.netType = netType;
        }

        public String getGround() {
            return ground;
        }

        public void setDesensitize(String desensitize) {
            this.desensitize = desensitize;
        }

        public String getSecurity() {
            return security;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSynSwitch() {
            return synSwitch;
        }

        public String getPostSwitch() {
            return postSwitch;
        }

        public String getNetType() {
            return netType;
        }

        public String getDesensitize() {
            return desensitize;
        }

        public String getType() {
            return type;
        }

        /**
         * 上报类型是否为 "1"
         */
        public boolean isPostTypeOne() {
            return "1".equals(getPostType());
        }

        /**
         * 同步开关是否打开
         */
        public boolean isSynSwitchOn() {
            // Anything other than exactly "0" counts as on, including null and values such as "2".
            return !"0".equals(synSwitch);
        }

        /**
         * 上报开关是否打开
         */
        public boolean isPostSwitchOn() {
            // Same rule as the sync switch: only "0" is off.
            return !"0".equals(postSwitch);
        }

        /**
         * 获取网络模式值，只有 0 和 1，无法解析时为 1
         */
        public int getNetTypeValue() {
            try {
                // For example, "0" gives 0, and "5" or "-1" gives 1. Null or "abc" makes valueOf
                // throw, so the catch also returns 1.
                int value = Integer.valueOf(getNetType());
                return value == 0 ? value : 1;
            } catch (Exception e) {
                return 1;
            }
        }

    }

    /**
     * One event parameter. The description is stored in ds, and EventConfig reads ds and name
     * directly when copying params or listing names.
     */
    public static class Param implements Serializable {
        private String ds;
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return ds;
        }

        public void setDescription(String description) {
            this.ds = description;
        }
    }

    /**
     * Module-wide upload settings. Each field starts at the default written beside it and keeps it
     * until a setter overwrites it.
     */
    public static class Module implements Serializable {

        private String mPkgName;
        private String mSign;
        private ArrayList<String> mArgs;

        private int mReportDelayTime = 3;//延时上报的时间
        private int mTriggerUpSize = 100;//根据缓存表事件总数阈值 最大的事件数量
        private int mMaxSize = 3 * 1000;//数据库总数最大阈值
        private long mWifiMax = 400L;//Wifi最大阈值大小
        private long mMobileMax = 20L;//移动网络最大阈值大小
        private int mFrq = 60;
        private int mFileRetry = 5;//上报文件重试次数
        private long mFileWifiMax = 100L;//文件上传时，Wifi最大阈值
        private long mFileMobileMax = 5L;//文件上传时，移动网络最大阈值大小
        private String mUploadImei = "1";
        private int mSyncConfigInterval = 24;
        private String mTraceDelayUrl;
        private String mTraceImdUrl;
        private String mSingleDelayUrl;
        private String mSingleImdUrl;

        /**
         * Loads the default report URLs, so the four URL getters return ModuleConfigCenter's
         * values until setters replace them.
         */
        public Module() {
            resetUrls();
        }

        /**
         * 加载上报地址
         */
        public void resetUrls() {
            // Overwrites all four URLs, including any given earlier through the setters, with
            // whatever defaults ModuleConfigCenter returns at call time.
            mTraceDelayUrl = ModuleConfigCenter.getDefaultTraceDelayUrl();
            mTraceImdUrl = ModuleConfigCenter.getDefaultTraceImdUrl();
            mSingleDelayUrl = ModuleConfigCenter.getDefaultSingleDelayUrl();
            mSingleImdUrl = ModuleConfigCenter.getDefaultSingleImdUrl();
        }

        public void setReportDelayTime(int reportDelayTime) {
            this.mReportDelayTime = reportDelayTime;
        }

        public void setWifiMax(long wifiMax) {
            this.mWifiMax = wifiMax;
        }

        public void setSingleDelayUrl(String singleDelayUrl) {
            this.mSingleDelayUrl = singleDelayUrl;
        }

        /**
         * Stores the caller's list itself, and getArgs returns that same list, so changes on
         * either side are shared.
         */
        public void setArgs(ArrayList<String> args) {
            this.mArgs = args;
        }

        /**
         * 海外时重新加载上报地址
         */
        public void applyOverseaUrls() {
            // Off overseas devices nothing changes. On them, any URLs set through the setters are
            // replaced by the defaults.
            if (SystemUtil.isOversea()) {
                resetUrls();
            }
        }

        public void setTriggerUpSize(int maxCount) {
            this.mTriggerUpSize = maxCount;
        }

        public void setFileWifiMax(long fileWifiMax) {
            this.mFileWifiMax = fileWifiMax;
        }

        public void setSingleImdUrl(String singleImdUrl) {
            this.mSingleImdUrl = singleImdUrl;
        }

        public String getSingleDelayUrl() {
            return mSingleDelayUrl;
        }

        public void setMaxSize(int maxSize) {
            this.mMaxSize = maxSize;
        }

        public void setFileMobileMax(long fileMobileMax) {
            this.mFileMobileMax = fileMobileMax;
        }

        public void setTraceDelayUrl(String traceDelayUrl) {
            this.mTraceDelayUrl = traceDelayUrl;
        }

        public String getSingleImdUrl() {
            return mSingleImdUrl;
        }

        public void setFrq(int frq) {
            this.mFrq = frq;
        }

        public void setMobileMax(long mobileMax) {
            this.mMobileMax = mobileMax;
        }

        public void setTraceImdUrl(String traceImdUrl) {
            this.mTraceImdUrl = traceImdUrl;
        }

        public String getTraceDelayUrl() {
            return mTraceDelayUrl;
        }

        public void setFileRetry(int fileRetry) {
            this.mFileRetry = fileRetry;
        }

        public void setUploadImei(String uploadImei) {
            this.mUploadImei = uploadImei;
        }

        public String getTraceImdUrl() {
            return mTraceImdUrl;
        }

        public void setSyncConfigInterval(int syncConfigInterval) {
            this.mSyncConfigInterval = syncConfigInterval;
        }

        public void setPkgName(String pkgName) {
            this.mPkgName = pkgName;
        }

        public int getReportDelayTime() {
            return mReportDelayTime;
        }

        public void setSign(String sign) {
            this.mSign = sign;
        }

        public int getTriggerUpSize() {
            return mTriggerUpSize;
        }

        public int getMaxSize() {
            return mMaxSize;
        }

        public long getWifiMax() {
            return mWifiMax;
        }

        public int getFrq() {
            return mFrq;
        }

        public int getFileRetry() {
            return mFileRetry;
        }

        public long getFileWifiMax() {
            return mFileWifiMax;
        }

        public long getFileMobileMax() {
            return mFileMobileMax;
        }

        public long getMobileMax() {
            return mMobileMax;
        }

        public String getUploadImei() {
            return mUploadImei;
        }

        public int getSyncConfigInterval() {
            return mSyncConfigInterval;
        }

        public String getPkgName() {
            return mPkgName;
        }

        public String getSign() {
            return mSign;
        }

        public ArrayList<String> getArgs() {
            return mArgs;
        }

    }
}
