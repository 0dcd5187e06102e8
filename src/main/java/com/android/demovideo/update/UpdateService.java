/*
 * Checks for a newer app version when the service is created, downloads the package through the
 * system download manager, and installs it after checking its package name and signatures. A
 * background thread runs the check and posts its result to a handler on the thread that created
 * the service; that handler shows the update dialog or starts the install. The download id is kept
 * in shared preferences under the current version name, so a later start can find a pending,
 * finished or failed download instead of checking again. A broadcast receiver watches for download
 * completion and notification clicks and forwards matching ids to the handler as messages.
 */
package com.android.demovideo.update;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.util.ProductUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateService extends Service {

    private static final String TAG = "UpdateService";

    private DownloadManager downloadManager = null;

    private Context context = null;

    /**
     * Boxed id of the tracked download, read in onCreate from shared preferences, with -1 meaning
     * none; each comparison with a long unboxes it.
     */
    private Long downloadId;
    private AlertDialog updateDialog = null;
    /**
     * apkPath, downloadDir and apkFileName are all derived in onCreate from the version name and
     * package name.
     */
    private String apkPath = "";
    private String downloadDir = "";
    private String apkFileName = "";

    /**
     * versionName is both the shared-preferences key for the download id and part of the download
     * directory.
     */
    private String versionName;
    private int versionCode;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DemoVideoHelper.logWarn(TAG, "onReceive() action = " + action);
            // Only completion of the download id this service tracks leads to message 3 and an
            // install; other completions are ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equalsIgnoreCase(action)) {
                long currentId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DemoVideoHelper.logWarn(TAG, "onReceive() currentId = " + currentId);
                if (currentId == downloadId && handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }else if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equalsIgnoreCase(action)){
                // One click can cover several downloads, so each id is compared with the tracked
                // one.
                long[] extraId = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                for (long id:extraId){
                    DemoVideoHelper.logWarn(TAG, "onReceive() id = " + id);
                    if(id==downloadId &&handler!=null) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // what 1 carries the update info from the check thread; what 3 requests installation,
            // sent either by the receiver or by the status check.
            switch (msg.what) {
                case 1:
                    showUpdateDialog((JSONObject) msg.obj);
                    break;
                case 3://下载完成后安装
                    showToast("新版本正在安装，安装完成后请重新进入应用");
                    if (installThread != null) {
                        installThread.start();
                    }
                    break;
            }
            return false;
        }
    });

    private Thread checkThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // The download is queried only when an id is recorded. The check repeats only if that
            // download failed, was paused, or is no longer known to the download manager.
            if (downloadId == -1 || shouldShowUpdateDialog()) {
                // checkUpdate runs off the handler's thread; a null result posts nothing, so no
                // dialog appears.
                JSONObject shouldShow = UpdateUtils.getInstance(context).checkUpdate();
                if (shouldShow != null) {
                    // The result is handed to the handler because the dialog is built on the
                    // handler's thread rather than on this worker.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = shouldShow;
                    handler.sendMessage(msg);
                }
            }
        }
    });

    private Thread installThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // The package is installed only if its archive names this app's package and carries
            // the installed app's signatures; otherwise the skip is logged and nothing is
            // installed.
            if (!hasMatchingSignature(apkPath)) {
                DemoVideoHelper.logWarn(TAG, "install skipped, package or signature mismatch: " + apkPath);
                return;
            }
            // API levels above O_MR1 use the package-installer helper, and older levels use the pm
            // helper.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                ApkInstallUtil.installWithPackageInstaller(context, apkPath);
            } else {
                ApkInstallUtil.installWithPm(context, apkPath);
            }
        }
    });

    /**
     * A single toast is reused, so a new hint replaces the current text instead of queueing
     * another toast.
     */
    private Toast toast;

    private boolean hasMatchingSignature(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so the archive needs the same
            // signatures in the same order; an empty archive list fails.
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            DemoVideoHelper.logInfo(TAG, "signature check error = " + e.toString());
            // Any exception counts as a mismatch, so the install is skipped.
            return false;
        }
    }

    private void showToast(String hint) {
        if (toast == null) {
            toast = Toast.makeText(this.getApplicationContext(), hint, Toast.LENGTH_SHORT);
        } else {
            toast.setText(hint);
        }
        toast.show();
    }

    private void showUpdateDialog(JSONObject shouldShow) {
        DemoVideoHelper.logWarn(TAG, "showUpdateDialog shouldShow = " + shouldShow);

        try {
            // The download URL is built from appId in the check result and passed through
            // ProductUtil.getServerUrl.
            String updateUrl = ProductUtil.getServerUrl("http://appstore.vivo.com.cn/appinfo/downloadApkFile?id=" + shouldShow.getLong("appId"));
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
            //指定下载保存位置
            request.setDestinationInExternalPublicDir(downloadDir, apkFileName);
            //设置Title
            request.setTitle("演示视频");
            // The theme wrapper applies the app style to the dialog, since it is built from a
            // service context rather than an activity.
            ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            builder.setTitle("演示视频更新");
            // Size is divided by 1024 with integer division; for example, 20480 shows as 20 and
            // 1500 shows as 1.
            builder.setMessage("最新版本：" + shouldShow.getString("versionName") + "\n最新版大小：" + shouldShow.getInt("size") / 1024 + "MB");
            builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (downloadManager != null) {
                        // Earlier files whose names contain the package name are deleted first, so
                        // the new download does not collide with an old file of the same name.
                        File fileDirectory = new File(Environment.getExternalStorageDirectory() + "/" + downloadDir + "/");
                        if (fileDirectory.exists() && fileDirectory.isDirectory()) {
                            for (File delFile : fileDirectory.listFiles()) {
                                if (delFile.getName().contains(getPackageName())) {
                                    delFile.delete();
                                }
                            }
                        }
                        // The new id is stored under the current version name, so the next start
                        // of the service checks that download's status instead of offering the
                        // update again.
                        downloadId = downloadManager.enqueue(request);
                        context.getSharedPreferences("DemoVideoUpdate", Context.MODE_PRIVATE)
                                .edit()
                                .putLong(versionName, downloadId)
                                .apply();
                        showToast("演示视频新版本后台下载中...");
                    }
                }
            });
            // shouldShowCancel selects between an optional update, with a cancel button, and a
            // forced one, whose buttons and back key stop the app.
            if (shouldShow.getBoolean("shouldShowCancel")) {
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (updateDialog != null) {
                            updateDialog.dismiss();
                        }
                    }
                });
            } else {
                builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        forceStopApp();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            forceStopApp();
                        }
                        // Returning true consumes every key, so keys cannot dismiss the forced
                        // dialog.
                        return true;
                    }
                });
            }
            updateDialog = builder.create();
            // TYPE_SYSTEM_ALERT lets the dialog appear from a service, which has no activity
            // window; it requires the system alert window permission.
            updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // In the forced case the dialog is built but not shown, and the download is queued at
            // once with the same steps as the update button.
            if (shouldShow.getBoolean("shouldShowCancel")) {
                updateDialog.show();
            } else {
                if (downloadManager != null) {
                    File fileDirectory = new File(Environment.getExternalStorageDirectory() + "/" + downloadDir + "/");
                    if (fileDirectory.exists() && fileDirectory.isDirectory()) {
                        for (File delFile : fileDirectory.listFiles()) {
                            if (delFile.getName().contains(getPackageName())) {
                                delFile.delete();
                            }
                        }
                    }
                    downloadId = downloadManager.enqueue(request);
                    context.getSharedPreferences("DemoVideoUpdate", Context.MODE_PRIVATE)
                            .edit()
                            .putLong(versionName, downloadId)
                            .apply();
                    showToast("演示视频新版本后台下载中...");
                }
            }
        } catch (Exception e) {
            // A missing JSON key or a download-manager error ends here with a log entry, and no
            // download is queued.
            DemoVideoHelper.logInfo(TAG, "show update dialog:" + e.toString());
        }
    }

    private void forceStopApp() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // forceStopPackage is reached by reflection; if the lookup or the call fails, the
            // error is only logged and the app keeps running.
            Method forceStopPackage = Class.forName("android.app.ActivityManager").getMethod("forceStopPackage", String.class);
            forceStopPackage.invoke(activityManager, getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            DemoVideoHelper.logInfo(TAG, "forceStopPackage error = " + e.toString());
        }
    }

    /**
     * 检测更新service是否正在下载apk
     */
    public boolean shouldShowUpdateDialog() {
        // Starts as true, so a paused or failed download leads to a fresh check.
        boolean shouldShow = true;
        //根据下载ID来查询下载状态
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        // Needs downloadManager set and downloadId non-null, which onCreate does before it starts
        // the check thread.
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                // A pending or running download is still in progress, so no new check is made.
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    shouldShow = false;
                    break;
                // A finished download is handed straight to the install through message 3.
                case DownloadManager.STATUS_SUCCESSFUL:
                    if (handler != null) {
                        handler.sendEmptyMessage(3);
                    }
                    shouldShow = false;
                    break;
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_FAILED:
                    // A paused or failed download is removed from the download manager, its stored
                    // id is reset to -1 and matching files are deleted, so the check that follows
                    // starts fresh.
                    downloadManager.remove(downloadId);
                    context.getSharedPreferences("DemoVideoUpdate", Context.MODE_PRIVATE)
                            .edit()
                            .putLong(versionName, -1L)
                            .apply();
                    File fileDirectory = new File(Environment.getExternalStorageDirectory() + "/" + downloadDir + "/");
                    if (fileDirectory.exists() && fileDirectory.isDirectory()) {
                        for (File delFile : fileDirectory.listFiles()) {
                            if (delFile.getName().contains(getPackageName())) {
                                delFile.delete();
                            }
                        }
                    }
                    break;
            }
        } else {
            // The download manager no longer knows the download, so the check runs again.
            shouldShow = true;
        }
        cursor.close();
        DemoVideoHelper.logWarn(TAG, "shouldShowUpdateDialog shouldShow = " + shouldShow);
        return shouldShow;
    }

    @Override
    public IBinder onBind(Intent intent) {
        DemoVideoHelper.logWarn(TAG, "onBind()");
        // Returns null, so the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DemoVideoHelper.logWarn(TAG, "onCreate()");
        context = this;
        PackageManager manager = getPackageManager();
        try {
            versionName = manager.getPackageInfo(getPackageName(), 0).versionName;
            versionCode = manager.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DemoVideoHelper.logInfo(TAG, "the current package Not found");
        }

        // Each version name gets its own directory; for version name V the file is the external
        // storage directory, then .Demo App/V/, then the package name plus .apk.
        downloadDir = ".Demo App" + "/" + versionName;
        apkFileName = getPackageName() + ".apk";
        apkPath = Environment.getExternalStorageDirectory() + "/" + downloadDir + "/" + apkFileName;
        DemoVideoHelper.logWarn(TAG, "onCreate mApkPath = " + apkPath);

        //注册下载
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // The receiver delivers completion and notification-click broadcasts to the handler
        // through the tracked id.
        registerReceiver(downloadReceiver, downloadFilter);
        // Reads the id stored for this version name, or -1 if none has been stored.
        this.downloadId = context.getSharedPreferences("DemoVideoUpdate", Context.MODE_PRIVATE).getLong(versionName, -1L);
        DemoVideoHelper.logWarn(TAG, "onCreate mUpdateDownloadId = " + downloadId);
        //初始化下载管理
        this.downloadManager = (DownloadManager) getSystemService(Service.DOWNLOAD_SERVICE);
        //检测更新
        this.checkThread.start();
    }

    @Override
    public void onDestroy() {
        DemoVideoHelper.logWarn(TAG, "onDestroy()");
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(downloadReceiver);
        try {
            if (checkThread != null) {
                // An interrupt only requests a stop; work that is already running in either thread
                // may still finish.
                checkThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (installThread != null) {
                installThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DemoVideoHelper.logWarn(TAG, "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }
}
