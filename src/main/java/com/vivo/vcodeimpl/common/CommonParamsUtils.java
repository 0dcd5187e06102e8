/*
 * Collects device, system, identifier and version values into shared static maps and copies them
 * onto outgoing event and request objects. init stores the two SDK version numbers, then
 * initCommonParams reads the screen size and system values into commonParams and builds a
 * VersionInfo for every known module, kept in versionInfoCache and, as JSON, in versionJsonCache.
 * setCommonParams copies into a PostEventDataDto the fields named by the module's configured
 * argument list, or all of them for "*ALL*". setRequestParams fills a RequestConfigDto with a
 * fixed set of fields. The addAppInfo and addCommonStatus overloads add extra entries to an
 * event's parameter map.
 */
package com.vivo.vcodeimpl.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcodecommon.DeviceUtil;
import com.vivo.vcodecommon.ImeiUtils;
import com.vivo.vcodecommon.PackageUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.SystemUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.ModuleConfigCenter;
import com.vivo.vcodeimpl.core.CoreModuleCheck;
import com.vivo.vcodeimpl.db.bean.VersionInfo;
import com.vivo.vcodeimpl.status.CommonStatusStore;
import com.vivo.vcodeimpl.identifier.AdInfo;
import com.vivo.vcodeimpl.identifier.IdentifierManager;
import com.vivo.vcodeimpl.net.PostEventDataDto;
import com.vivo.vcodeimpl.net.RequestConfigDto;
import com.vivo.vcodeimpl.prefs.PrefsStore.CommonParamsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CommonParamsUtils {
    /**
     * Log tag derived from this class by RuleUtil, used by every log call below.
     */
    private static final String logTag = RuleUtil.genTag(CommonParamsUtils.class);

    /**
     * Pixel sizes set once by initScreenSize; both stay 0 until it runs.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Set by init before initCommonParams, which copies them into commonParams as "sdk" and
     * "implVer".
     */
    private static long sdkVersion;
    private static long implVersion;

    /**
     * Holds values read once at init, keyed by short field names such as "adro" or "svs". The
     * getters below read from it, and getDid and getUfsid also write back to it lazily.
     */
    private static HashMap<String, String> commonParams = new HashMap<>();
    // key: moduleId
    private static HashMap<String, String> versionJsonCache = new HashMap<>();
    // key: moduleId
    private static HashMap<String, VersionInfo> versionInfoCache = new HashMap<>();

    /**
     * Joins width and height with "*", for example 1080 and 2400 give "1080*2400". Before
     * initScreenSize has run it returns "0*0".
     */
    public static String getScreenSize() {
        return screenWidth + "*" + screenHeight;
    }

    /**
     * Uses the cached "did" while isValidImei accepts it. Otherwise it reads a fresh value from
     * ImeiUtils and caches it even when that value is also invalid, so the next call tries again.
     */
    public static String getDid(Context context) {
        String did = commonParams.get("did");
        if (!isValidImei(did)) {
            did = ImeiUtils.getImei(context);
            commonParams.put("did", did);
        }
        return did;
    }

    /**
     * On the first call for a module this loads its version. If JSON serialization failed inside
     * loadVersion, no key is stored, so this returns null and retries the load on every later
     * call.
     */
    public static String getVersionJson(String moduleId) {
        // 未加载过
        if (!versionJsonCache.containsKey(moduleId)) {
            loadVersion(moduleId);
        }
        return versionJsonCache.get(moduleId);
    }

    /**
     * The two versions must be stored before initCommonParams runs, because it writes them into
     * commonParams and loadVersion copies them into each module's VersionInfo from there.
     */
    public static void init(long sdkVersion, long implVersion) {
        CommonParamsUtils.sdkVersion = sdkVersion;
        CommonParamsUtils.implVersion = implVersion;
        initCommonParams();
        LogUtil.d(logTag, "CommonParamsUtils init");
    }

    /**
     * Only modules whose id is legal and whose type is TYPE_APP get the host package name and
     * version code. Any existing values under these two keys are overwritten.
     */
    public static void addAppInfo(SingleEvent singleEvent) {
        if (!RuleUtil.isLegalModuleId(singleEvent.getModuleId())) {
            return;
        }
        // 仅对类型为 5 的模块添加应用信息
        if (CoreModuleCheck.getModuleType(singleEvent.getModuleId()) != CoreModuleCheck.TYPE_APP) {
            return;
        }
        Map<String, String> params = singleEvent.getParams();
        // A null parameter map is replaced by a new map, and setParams at the end attaches it to
        // the event.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("_app_package",
                TrackerConfigImpl.getInstance().getContext().getPackageName());
        params.put("_app_version_code", String.valueOf(
                PackageUtil.getAppVersionCode(TrackerConfigImpl.getInstance().getContext())));
        singleEvent.setParams(params);
    }

    /**
     * Same as the SingleEvent overload, applied to a TraceEvent: a legal TYPE_APP module id gets
     * the package name and version code in its parameter map.
     */
    public static void addAppInfo(TraceEvent traceEvent) {
        if (!RuleUtil.isLegalModuleId(traceEvent.getModuleId())) {
            return;
        }
        // 仅对类型为 5 的模块添加应用信息
        if (CoreModuleCheck.getModuleType(traceEvent.getModuleId()) != CoreModuleCheck.TYPE_APP) {
            return;
        }
        Map<String, String> params = traceEvent.getParams();
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("_app_package",
                TrackerConfigImpl.getInstance().getContext().getPackageName());
        params.put("_app_version_code", String.valueOf(
                PackageUtil.getAppVersionCode(TrackerConfigImpl.getInstance().getContext())));
        traceEvent.setParams(params);
    }

    /**
     * Fills the DTO with the fields listed in the module config's args. Unknown names are skipped.
     * Version fields come from versionInfo when given, otherwise from versionInfoCache. Fields
     * such as et, tr and nr are read at call time; most others come from the snapshot taken at
     * init.
     */
    public static void setCommonParams(PostEventDataDto paramDto, String moduleId, VersionInfo versionInfo) {
        LogUtil.d(logTag, "setCommonParams versionInfo:" + versionInfo);
        Context context = TrackerConfigImpl.getInstance().getContext();
        PostEventDataDto dto = (paramDto == null ? new PostEventDataDto() : paramDto);
        // 判断采集哪些字段
        ModuleConfig moduleConfig = ModuleConfigCenter.getInstance().getModuleConfig(moduleId);
        // Without a module config nothing is written to the DTO.
        if (moduleConfig == null) {
            LogUtil.e(logTag, "setCommonParams config is null!!");
            return;
        }

        ModuleInfo moduleInfo = CoreModuleCheck.getModuleInfo(moduleId);
        String customName = commonParams.get("custom");
        // A missing ModuleInfo is only logged; the mid and mpkg fields are then left unset.
        if (moduleInfo == null) {
            LogUtil.e(logTag, "setCommonParams moduleInfo is null!!");
        }
        ArrayList<String> columns = moduleConfig.getModule().getArgs();
        // A module with no args list gets a default of ["*ALL*"], stored back into the config so
        // later calls take the same path.
        if (columns == null) {
            columns = new ArrayList<>();
            columns.add("*ALL*");
            moduleConfig.getModule().setArgs(columns);
        }

        AdInfo adInfo = IdentifierManager.getInstance().getAdInfo();
        // 传入的 VersionInfo 为空时使用缓存的版本信息
        VersionInfo cachedVersionInfo = versionInfoCache.get(moduleId);
        for (String column : columns) {
            switch (column) {
                // Sets every supported field, then returns, so any columns listed after "*ALL*"
                // are never looked at. Columns listed before it were already applied and are
                // simply written again.
                case "*ALL*": {
                    dto.setAdro(commonParams.get("adro"));
                    dto.setPrd(commonParams.get("prd"));
                    dto.setModel(commonParams.get("model"));
                    dto.setVaid(IdentifierManager.getInstance().getVAID());
                    dto.setAaid(IdentifierManager.getInstance().getAAID());
                    dto.setOaid(IdentifierManager.getInstance().getOAID());
                    dto.setGuid(IdentifierManager.getInstance().getGUID());
                    // The gaid fields are set only when the identifier manager has ad info;
                    // otherwise the DTO keeps whatever it had.
                    if (adInfo != null) {
                        dto.setGaid(adInfo.getGaid());
                        dto.setGaid_limited(adInfo.isGaidLimited());
                    }
                    dto.setDid(getDid(context));
                    dto.setCm(commonParams.get("cm"));
                    dto.setEt(SystemUtil.getElapsedTime());
                    dto.setE(getUfsid());
                    dto.setP(commonParams.get("p"));
                    dto.setRom(commonParams.get("rom"));
                    // The custom name is sent only when it is neither empty nor the literal
                    // "unknown".
                    if (!TextUtils.isEmpty(customName) && !"unknown".equals(customName)) {
                        dto.setCustom(customName);
                    }
                    dto.setS1Time(DeviceUtil.getSimTime1(context));
                    dto.setS1Type(DeviceUtil.getSimId1(context));
                    dto.setS2Time(DeviceUtil.getSimTime2(context));
                    dto.setS2Type(DeviceUtil.getSimId2(context));
                    // The passed versionInfo takes precedence. For example, a caller passing null
                    // for a module loaded at init gets the cached svs, sdk, implVer, mvc and mvn
                    // values.
                    if (versionInfo != null) {
                        dto.setSvs(versionInfo.getSvs());
                        dto.setSdk(versionInfo.getSdk());
                        dto.setImplVer(versionInfo.getImplVer());
                        dto.setMvc(versionInfo.getMvc());
                        dto.setMvn(versionInfo.getMvn());
                    } else {
                        if (cachedVersionInfo != null) {
                            dto.setSvs(cachedVersionInfo.getSvs());
                            dto.setSdk(cachedVersionInfo.getSdk());
                            dto.setImplVer(cachedVersionInfo.getImplVer());
                            dto.setMvc(cachedVersionInfo.getMvc());
                            dto.setMvn(cachedVersionInfo.getMvn());
                        }
                    }
                    dto.setPs(commonParams.get("ps"));
                    // The network type is read at send time, so it reflects the current connection
                    // rather than the one at init.
                    dto.setNr(String.valueOf(NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext())));
                    dto.setTr(String.valueOf(System.currentTimeMillis()));
                    if (moduleInfo != null) {
                        dto.setMid(moduleInfo.getModuleId());
                        dto.setMpkg(moduleInfo.getPkgName());
                    }
                    dto.setTier(commonParams.get("tier"));
                    dto.setOsn(commonParams.get("osn"));
                    dto.setOsv(commonParams.get("osv"));
                    return;
                }
                case "adro":
                    dto.setAdro(commonParams.get("adro"));
                    break;
                case "prd":
                    dto.setPrd(commonParams.get("prd"));
                    break;
                case "model":
                    dto.setModel(commonParams.get("model"));
                    break;
                case "did":
                    dto.setDid(getDid(context));
                    break;
                case "vaid":
                    dto.setVaid(IdentifierManager.getInstance().getVAID());
                    break;
                case "oaid":
                    dto.setOaid(IdentifierManager.getInstance().getOAID());
                    break;
                case "aaid":
                    dto.setAaid(IdentifierManager.getInstance().getAAID());
                    break;
                case "gaid":
                    // As in "*ALL*", with no ad info this column leaves gaid untouched.
                    if (adInfo != null) {
                        dto.setGaid(adInfo.getGaid());
                    }
                    break;
                case "gaid_limited":
                    if (adInfo != null) {
                        dto.setGaid_limited(adInfo.isGaidLimited());
                    }
                    break;
                case "guid":
                    dto.setGuid(IdentifierManager.getInstance().getGUID());
                    break;
                case "cm":
                    dto.setCm(commonParams.get("cm"));
                    break;
                // Each version column, here and for sdk, implVer, mvc and mvn below, uses the same
                // rule: the passed versionInfo first, then the cached entry, else nothing.
                case "svs":
                    if (versionInfo != null) {
                        dto.setSvs(versionInfo.getSvs());
                    } else {
                        if (cachedVersionInfo != null) {
                            dto.setSvs(cachedVersionInfo.getSvs());
                        }
                    }
                    break;
                case "et":
                    dto.setEt(SystemUtil.getElapsedTime());
                    break;
                case "e":
                    dto.setE(getUfsid());
                    break;
                case "p":
                    dto.setP(commonParams.get("p"));
                    break;
                case "rom":
                    dto.setRom(commonParams.get("rom"));
                    break;
                case "custom":
                    if (!TextUtils.isEmpty(customName) && !"unknown".equals(customName)) {
                        dto.setCustom(customName);
                    }
                    break;
                case "s1Time":
                    dto.setS1Time(DeviceUtil.getSimTime1(context));
                    break;
                case "s1Type":
                    dto.setS1Type(DeviceUtil.getSimId1(context));
                    break;
                case "s2Time":
                    dto.setS2Time(DeviceUtil.getSimTime2(context));
                    break;
                case "s2Type":
                    dto.setS2Type(DeviceUtil.getSimId2(context));
                    break;
                case "sdk":
                    if (versionInfo != null) {
                        dto.setSdk(versionInfo.getSdk());
                    } else {
                        if (cachedVersionInfo != null) {
                            dto.setSdk(cachedVersionInfo.getSdk());
                        }
                    }
                    break;
                case "implVer":
                    if (versionInfo != null) {
                        dto.setImplVer(versionInfo.getImplVer());
                    } else {
                        if (cachedVersionInfo != null) {
                            dto.setImplVer(cachedVersionInfo.getImplVer());
                        }
                    }
                    break;
                case "ps":
                    dto.setPs(commonParams.get("ps"));
                    break;
                case "mid":
                    if (moduleInfo != null) {
                        dto.setMid(moduleInfo.getModuleId());
                    }
                    break;
                case "mpkg":
                    if (moduleInfo != null) {
                        dto.setMpkg(moduleInfo.getPkgName());
                    }
                    break;
                case "mvc":
                    if (versionInfo != null) {
                        dto.setMvc(versionInfo.getMvc());
                    } else {
                        if (cachedVersionInfo != null) {
                            dto.setMvc(cachedVersionInfo.getMvc());
                        }
                    }
                    break;
                case "mvn":
                    if (versionInfo != null) {
                        dto.setMvn(versionInfo.getMvn());
                    } else {
                        if (cachedVersionInfo != null) {
                            dto.setMvn(cachedVersionInfo.getMvn());
                        }
                    }
                    break;
                case "nr":
                    dto.setNr(String.valueOf(NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext())));
                    break;
                case "tr":
                    dto.setTr(String.valueOf(System.currentTimeMillis()));
                    break;
                case "tier":
                    dto.setTier(commonParams.get("tier"));
                    break;
                case "osn":
                    dto.setOsn(commonParams.get("osn"));
                    break;
                case "osv":
                    dto.setOsv(commonParams.get("osv"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the request DTO with a fixed field set regardless of module config. Its svs comes from
     * commonParams rather than from a module VersionInfo, and its did comes from getRequestDid.
     */
    public static void setRequestParams(RequestConfigDto requestDto) {
        RequestConfigDto dto = (requestDto == null ? new RequestConfigDto() : requestDto);
        dto.setAdro(commonParams.get("adro"));
        dto.setPrd(commonParams.get("prd"));
        dto.setDid(getRequestDid());
        dto.setCm(commonParams.get("cm"));
        dto.setSvs(commonParams.get("svs"));
        dto.setRom(commonParams.get("rom"));
    }

    /**
     * Loads on first request only. An entry is cached even when built before init filled
     * commonParams, so such an entry keeps null svs, sdk and implVer.
     */
    public static VersionInfo getVersionInfo(String moduleId) {
        // 未曾加载，先加载
        if (!versionInfoCache.containsKey(moduleId)) {
            loadVersion(moduleId);
        }
        return versionInfoCache.get(moduleId);
    }

    /**
     * Returns the cached did when it passes isValidImei. Otherwise it falls back by region:
     * overseas it tries gaid, then guid; elsewhere it tries vaid, then oaid, then aaid. The first
     * non-empty value wins, and if none is found the cached did is returned as it is, possibly
     * null. Unlike getDid, it never queries ImeiUtils.
     */
    public static String getRequestDid() {
        String did = commonParams.get("did");
        if (!isValidImei(did)) {
            if (SystemUtil.isOversea()) {
                String gaid;
                AdInfo adInfo = IdentifierManager.getInstance().getAdInfo();
                if (adInfo != null && !TextUtils.isEmpty(gaid = adInfo.getGaid())) {
                    LogUtil.d(logTag, "request did is gaid");
                    return gaid;
                }
                String guid = IdentifierManager.getInstance().getGUID();
                if (!TextUtils.isEmpty(guid)) {
                    LogUtil.d(logTag, "request did is guid");
                    return guid;
                }
            } else {
                String vaid = IdentifierManager.getInstance().getVAID();
                if (!TextUtils.isEmpty(vaid)) {
                    // vaid
                    LogUtil.d(logTag, "request did is vaid");
                    return vaid;
                } else {
                    String oaid = IdentifierManager.getInstance().getOAID();
                    if (!TextUtils.isEmpty(oaid)) {
                        // oaid
                        LogUtil.d(logTag, "request did is oaid");
                        return oaid;
                    } else {
                        String aaid = IdentifierManager.getInstance().getAAID();
                        if (!TextUtils.isEmpty(aaid)) {
                            // aaid
                            LogUtil.d(logTag, "request did is aaid");
                            return aaid;
                        }
                    }
                }
            }
        }
        return did;
    }

    /**
     * Runs only while screenWidth is 0. If the window service is unavailable, the fresh
     * DisplayMetrics keeps zero sizes, and a later call would try again.
     */
    private static void initScreenSize(Context context) {
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            if (null != wm) {
                Display display = wm.getDefaultDisplay();
                display.getMetrics(dm);
            }
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
        }
    }

    /**
     * Attaches the status map from CommonStatusStore for this module and event as a JSON string
     * under "_vcode_common_status". Nothing changes when the store returns null or the module id
     * is illegal.
     */
    public static void addCommonStatus(SingleEvent singleEvent) {
        if (!RuleUtil.isLegalModuleId(singleEvent.getModuleId())) {
            return;
        }
        Map<String, String> commonStatus = CommonStatusStore.getInstance().getCommonStatus(singleEvent.getModuleId(), singleEvent.getEventId());
        if (commonStatus == null) {
            return;
        }
        Map<String, String> params = singleEvent.getParams();
        if (params == null) {
            params = new HashMap<>();
        }
        // If MapJsonUtils returns null, the key is skipped, but setParams still runs, which may
        // attach a new empty map.
        JSONObject jsonObject = MapJsonUtils.toJsonObject(commonStatus);
        if (jsonObject != null) {
            params.put("_vcode_common_status", jsonObject.toString());
        }
        singleEvent.setParams(params);
    }

    /**
     * Same as the SingleEvent overload, applied to a TraceEvent: the common status is added under
     * "_vcode_common_status" as JSON text.
     */
    public static void addCommonStatus(TraceEvent traceEvent) {
        if (!RuleUtil.isLegalModuleId(traceEvent.getModuleId())) {
            return;
        }
        Map<String, String> commonStatus = CommonStatusStore.getInstance().getCommonStatus(traceEvent.getModuleId(), traceEvent.getEventId());
        if (commonStatus == null) {
            return;
        }
        Map<String, String> params = traceEvent.getParams();
        if (params == null) {
            params = new HashMap<>();
        }
        JSONObject jsonObject = MapJsonUtils.toJsonObject(commonStatus);
        if (jsonObject != null) {
            params.put("_vcode_common_status", jsonObject.toString());
        }
        traceEvent.setParams(params);
    }

    /**
     * 获取 e 字段，依次从内存缓存、持久化存储和系统中读取
     * @return e 字段的值
     */
    public static String getUfsid() {
        String e = commonParams.get("e");
        // An empty cached value is treated as missing, so an empty result is looked up again on
        // the next call. Only a non-empty value read from the system is persisted, so the stored
        // copy is never overwritten with an empty string.
        if (TextUtils.isEmpty(e)) {
            e = CommonParamsStore.getCommonUfsid();
            if (TextUtils.isEmpty(e)) {
                e = SystemUtil.getUfsid();
                if (!TextUtils.isEmpty(e)) {
                    CommonParamsStore.setCommonUfsid(e);
                }
            }
            commonParams.put("e", e);
        }
        return e;
    }

    /**
     * Rejects null, empty and the two listed fixed values; any other string counts as valid, with
     * no check of length or digits.
     */
    public static boolean isValidImei(String imei) {
        return !TextUtils.isEmpty(imei)
                && !"123456789012345".equals(imei)
                && !"100000000000010".equals(imei);
    }

    /**
     * Each call yields a new random UUID in its standard 36-character text form.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Expects exactly two parts separated by "|" and maps the second part: "00002", "00003" and
     * "00004" become "2", "3" and "4". Anything else gives "1". For example, "abc|00003" gives "3"
     * and "a|b|c" gives "1". A trailing "|" also gives "1", because split drops the trailing empty
     * part and leaves one element.
     */
    public static String mapVersionType(String versionType) {
        if (TextUtils.isEmpty(versionType)) {
            return "1";
        }
        String[] strings = versionType.split("\\|");
        if (strings.length != 2) {
            return "1";
        }
        String result;
        switch (strings[1]) {
            case "00002":
                result = "2";
                break;
            case "00003":
                result = "3";
                break;
            case "00004":
                result= "4";
                break;
            default:
                result = "1";
                break;
        }
        return result;
    }

    public static long getSdkVersion() {
        return sdkVersion;
    }

    /**
     * 加载模块的版本信息，并缓存其 JSON 形式
     * @param moduleId 模块ID
     */
    private static void loadVersion(String moduleId){
        ModuleInfo moduleInfo = CoreModuleCheck.getModuleInfo(moduleId);

        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setSvs(CommonParamsUtils.commonParams.get("svs"));
        versionInfo.setSdk(CommonParamsUtils.commonParams.get("sdk"));
        versionInfo.setImplVer(CommonParamsUtils.commonParams.get("implVer"));
        if (moduleInfo != null) {
            versionInfo.setMvn(moduleInfo.getVersionName());
            versionInfo.setMvc(moduleInfo.getVersionCode());
        }
        versionInfoCache.put(moduleId, versionInfo);
        try {
            // 更新 gson 缓存
            versionJsonCache.put(moduleId, GsonUtils.toJson(versionInfo));
        } catch (Exception e) {
            LogUtil.e(logTag, "Gson parse error");
        }
    }

    public static long getImplVersion() {
        return implVersion;
    }

    /**
     * 初始化公共参数
     */
    private static void initCommonParams() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        initScreenSize(context);
        commonParams.put("adro", SystemUtil.getAndroidVer());
        commonParams.put("prd", SystemUtil.getPDName());
        commonParams.put("model", SystemUtil.getModelName());
        // getUfsid already writes "e" into commonParams; this put stores the same value again.
        commonParams.put("e", getUfsid());
        commonParams.put("cm", SystemUtil.getCountryCode(context));
        commonParams.put("svs", SystemUtil.getSoftwareVersion());
        commonParams.put("p", getScreenSize());
        commonParams.put("rom", SystemUtil.getRomVersion());
        commonParams.put("custom", SystemUtil.getCustomName());
        commonParams.put("sdk", String.valueOf(getSdkVersion()));
        commonParams.put("implVer", String.valueOf(getImplVersion()));
        commonParams.put("ps", SystemUtil.getProcessName(context));
        // getDid already stores its result under "did"; this put repeats it.
        commonParams.put("did", getDid(context));
        commonParams.put("tier", String.valueOf(SystemUtil.getTier()));
        commonParams.put("osn", SystemUtil.getOsName());
        commonParams.put("osv", SystemUtil.getOsVersion());
        loadAllVersions();
    }

    /**
     * Builds version entries up front for every module CoreModuleCheck reports, so that later
     * getVersionInfo or setCommonParams calls find them cached. A null list loads nothing.
     */
    private static void loadAllVersions() {
        List<String> moduleIds = CoreModuleCheck.getModuleIds();
        if (moduleIds == null) {
            return;
        }
        for (String moduleId : moduleIds) {
            loadVersion(moduleId);
        }
    }
}
