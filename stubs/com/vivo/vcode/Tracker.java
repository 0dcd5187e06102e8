// Stand-in for the analytics SDK's event entry: hands each event of a registered module to
// ReportManager on the SDK's worker thread.
package com.vivo.vcode;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.core.CoreModuleCheck;
import com.vivo.vcodeimpl.core.ReportManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static void onSingleEvent(final SingleEvent singleEvent) {
        final ModuleInfo moduleInfo = CoreModuleCheck.getModuleInfo(singleEvent.getModuleId());
        if (moduleInfo == null) {
            LogUtil.w("VCode/Tracker", "module not registered: " + singleEvent.getModuleId());
            return;
        }
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                ReportManager.getInstance().onSingleEvent(moduleInfo, singleEvent);
            }
        });
    }
}
