// Stand-in for the analytics SDK's entry: registers the app's module (its id is the manifest
// meta-data "com.vivo.vcode.module_id") and starts ReportManager.
package com.vivo.vcode;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.common.CommonParamsUtils;
import com.vivo.vcodeimpl.core.CoreModuleCheck;
import com.vivo.vcodeimpl.core.ReportManager;

public class TrackerConfig {
    public static final long SDK_VERSION = 1;

    public static void init(Context context, boolean debug) {
        LogUtil.setDebug(debug);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TrackerConfigImpl.getInstance().setContext(app);
        try {
            PackageManager packageManager = app.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
            Object moduleId = appInfo.metaData == null ? null : appInfo.metaData.get("com.vivo.vcode.module_id");
            if (moduleId != null) {
                CoreModuleCheck.addModule(new ModuleInfo(String.valueOf(moduleId), app.getPackageName(),
                        String.valueOf(packageInfo.getLongVersionCode()), packageInfo.versionName, CoreModuleCheck.TYPE_APP));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("VCode/TrackerConfig", "package not found", e);
        }
        CommonParamsUtils.init(SDK_VERSION, TrackerConfigImpl.IMPL_VERSION);
        ReportManager.getInstance().init();
    }
}
