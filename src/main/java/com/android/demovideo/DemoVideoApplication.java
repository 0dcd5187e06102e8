/*
 * Application-wide setup and daily usage reporting for a demo video app. onCreate runs startup
 * only once a permission flag is stored. startup starts a one-off init thread for display, screen
 * timeout and whitelist settings plus a network time fetch, builds a small executor, then
 * initServices assigns the shared preferences, requests one location fix, creates the HttpManager
 * and registers the screen receiver. Reporting is a chain: applyUseTime applies an 18-hour gate,
 * checkAndReportDemoInfo either fetches device info (command 10) or walks past days on the
 * executor and sends one day per command 9 request, and the ResponseListener re-enters
 * checkAndReportDemoInfo after each success. Static helpers expose preferences and forward control
 * calls to DemoVideoMonitorService when it has an instance.
 */
package com.android.demovideo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;

import com.android.demovideo.demo.DemoUtil;
import com.android.demovideo.demo.JsonUtil;
import com.android.demovideo.demo.network.HttpManager;
import com.android.demovideo.demo.network.HttpManager.TimeStatsHelper;
import com.android.demovideo.update.UpdateService;
import com.android.demovideo.util.ProductUtil;
import com.android.demovideo.util.TrajectoryReporter;
import com.android.demovideo.util.VideoUtil;
import com.vivo.vcode.TrackerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DemoVideoApplication extends Application {
    /**
     * Request code (HttpManager channel) for both registering the callback and each request.
     */
    private static int requestCode = 5000;
    /**
     * Set in onCreate before startup runs; the static service helpers and the reset threads read
     * it, so they rely on onCreate having run.
     */
    private static DemoVideoApplication instance;
    /**
     * Assigned only in initServices, and every static pref accessor and putPref dereferences it,
     * so they need startup to have run first; it stays null while the permission flag is unset.
     */
    private static SharedPreferences prefs;
    /**
     * Created in initServices and used by the report chain and its callback; it is null before
     * then, which onTerminate checks for.
     */
    private HttpManager requestManager = null;
    private LocationManager locationManager;
    /**
     * Built in startup before initServices, because initServices can reach checkAndReportDemoInfo,
     * whose day-walk branch submits to this executor; nulled again in onTerminate.
     */
    private DemoThreadPoolExecutor executor = null;

    /**
     * Date of the day whose command 9 request is in flight, set just before the request so the
     * callback can mark record_<date> once it succeeds.
     */
    private String reportDate = "";
    /**
     * Keeps applyUseTime from starting a second report walk. It is set when the executor task
     * starts and cleared when the walk ends, after an exception, or on a command 9 failure; while
     * a request is in flight the task returns without clearing it.
     */
    private boolean isReporting = false;

    
    public static long getLongPref(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static String getStringPref(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Writes one value asynchronously with apply. Integer values are widened and stored with
     * putLong, so they must be read back through getLongPref; null or any other type matches no
     * branch and nothing is written.
     */
    public static void putPref(String key, Object value) {
        SharedPreferences.Editor editor = null;
        if (value instanceof String) {
            editor = prefs.edit().putString(key, (String)value);
        } else if (value instanceof Long) {
            editor = prefs.edit().putLong(key, (Long)value);
        } else if (value instanceof Integer) {
            editor = prefs.edit().putLong(key, (Integer)value);
        } else if (value instanceof Boolean) {
            editor = prefs.edit().putBoolean(key, (boolean)value);
        }
        if (editor != null) {
            editor.apply();
        }
    }

    public static void setDeviceFlag(boolean flag) {
        VideoUtil.deviceFlag = flag;
    }

    public static boolean getBooleanPref(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
    
    public static DemoVideoApplication getInstance() {
        return instance;
    }

    /**
     * Forwards to the running DemoVideoMonitorService; when the service has no instance, the call
     * is only logged and dropped, as in the other forwarding helpers below.
     */
    public static void resetVideoMonitor() {
        if (DemoVideoMonitorService.getInstance() != null) {
            DemoVideoHelper.logInfo("DemoVideoApplication", "resetVideoMonitor");
            DemoVideoMonitorService.getInstance().scheduleStopDemo();
        } else {
            DemoVideoHelper.logInfo("DemoVideoApplication", "resetVideoMonitor service = null");
        }
    }

    public static void updateEventTime() {
        if (DemoVideoMonitorService.getInstance() != null) {
            DemoVideoHelper.logInfo("DemoVideoApplication", "updateEventTime");
            DemoVideoMonitorService.getInstance().updateLastCheckTime();
        } else {
            DemoVideoHelper.logInfo("DemoVideoApplication", "updateEventTime service = null");
        }
    }

    /**
     * Runs DemoUtil.resetDemoData off the calling thread; any exception is caught and logged
     * there, so the caller never learns whether the reset failed.
     */
    public static void resetPhone() {
        DemoVideoHelper.logInfo("DemoVideoApplication", "resetPhone");
        new Thread(
            new Runnable() {
                public void run() {
                    try {
                        DemoUtil.resetDemoData(DemoVideoApplication.getInstance());
                    } catch (Exception e) {
                        DemoVideoHelper.logError("DemoVideoApplication", "resetPhone error" + DemoVideoHelper.stackTraceToString(e));
                    }
                }
            }).start();
    }

    /**
     * Same pattern as resetPhone, but calls DemoUtil.resetForNormal.
     */
    public static void resetPhoneNormal() {
        DemoVideoHelper.logInfo("DemoVideoApplication", "resetPhoneNormal");
        new Thread(
            new Runnable() {
                public void run() {
                    try {
                        DemoUtil.resetForNormal(DemoVideoApplication.getInstance());
                    } catch (Exception e) {
                        DemoVideoHelper.logError("DemoVideoApplication", "resetPhoneNormal error" + DemoVideoHelper.stackTraceToString(e));
                    }
                }
            }).start();
    }

    public static void startMonitorInput() {
        if (DemoVideoMonitorService.getInstance() != null) {
            DemoVideoHelper.logInfo("DemoVideoApplication", "startMonitorInput");
            DemoVideoMonitorService.getInstance().startMonitorInput();
        } else {
            DemoVideoHelper.logInfo("DemoVideoApplication", "startMonitorInput service = null");
        }
    }

    public static void stopMonitorInput() {
        if (DemoVideoMonitorService.getInstance() != null) {
            DemoVideoHelper.logInfo("DemoVideoApplication", "stopMonitorInput");
            DemoVideoMonitorService.getInstance().stopMonitorInput();
        } else {
            DemoVideoHelper.logInfo("DemoVideoApplication", "stopMonitorInput service = null");
        }
    }

    /**
     * Sends a start intent only when the service has no instance, so repeated calls add no extra
     * starts; the static instance serves as the Context.
     */
    public static void startDemoMonitorService() {
        if (DemoVideoMonitorService.getInstance() == null) {
            DemoVideoHelper.logInfo("DemoVideoApplication", "startDemoMonitorService");
            instance.startService(new Intent(instance, DemoVideoMonitorService.class));
        } else {
            DemoVideoHelper.logInfo("DemoVideoApplication", "startDemoMonitorService already start");
        }
    }

    public static void stopDemoMonitorService() {
        if (DemoVideoMonitorService.getInstance() != null) {
            DemoVideoHelper.logInfo("DemoVideoApplication", "stopDemoMonitorService");
            instance.stopService(new Intent(instance, DemoVideoMonitorService.class));
        } else {
            DemoVideoHelper.logInfo("DemoVideoApplication", "stopDemoMonitorService already stop");
        }
    }
    
    
    /**
     * One-shot background setup started from startup; a Thread object can be started only once, so
     * startup must not run twice on the same application instance.
     */
    private Thread initThread = new Thread(new Runnable() {
        public void run() {
                /*设置全面屏状态*/
                SharedPreferences preferences = getSharedPreferences("FullScreenDisplay", Context.MODE_PRIVATE);
                // display_changed acts as a first-run flag: the display setting is written once,
                // then the flag is persisted so later launches skip it.
                boolean displayChanged = preferences.getBoolean("display_changed", false);
                if (!displayChanged) {
                    VideoUtil.updateUserModifiedSettings(getApplicationContext(),  getPackageName(), 2);
                    preferences.edit().putBoolean("display_changed", true).apply();
                }

                //熄灭屏幕改为5min
                if (DemoUtil.isStoreDemoMode() && !VideoUtil.hasUdEnrolledFingerprints(getApplicationContext())) {
                    // 5 * 60 * 1000 = 300000 ms; it is applied only in store demo mode when no
                    // under-display fingerprint is enrolled, otherwise the current timeout is
                    // kept.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5 * 60 * 1000);
                } else {
                	DemoVideoHelper.logInfo("DemoVideoApplication", "store mode and hasUdEnrolledFingerprints");
                }

            	//检查白名单当前状态还需要检查，避免异常状态
            	if (!VideoUtil.isPackageAllowedInBackground(getApplicationContext(), getPackageName())){
                	// Runs whenever the package is not allowed in the background, regardless of
                	// demo mode.
                	VideoUtil.resetPackageCurrentState(getApplicationContext(), getPackageName());
            	}

                // Keeps whitelist membership in step with the mode: added in demo mode and removed
                // otherwise, each change made only when the current state differs.
                if (DemoUtil.isDemoMode()) {
                    if (!VideoUtil.isCurrentAppInWhiteList(getApplicationContext(), getPackageName())) {
                        VideoUtil.addPackageToWhiteList(getApplicationContext(), getPackageName());
                    }
                } else {
                    if (VideoUtil.isCurrentAppInWhiteList(getApplicationContext(), getPackageName())) {
                        VideoUtil.removePackageFromWhiteList(getApplicationContext(), getPackageName());
                    }
                }

            // Internet time
                InputStream in = null;
                // Declared outside the try so the finally block can close whatever was opened,
                // even when connecting, reading or JSON parsing throws.
                HttpURLConnection urlConn = null;
                ByteArrayOutputStream out = null;

                try {
                    URL url = new URL(ProductUtil.getServerUrl("https://api.example/v4/time/current"));
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setConnectTimeout(10000);
                    urlConn.setDoInput(true);
                    urlConn.setRequestMethod("POST");
                    urlConn.setUseCaches(false);
                    urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    urlConn.setRequestProperty("Connection","close");
                    int nStatusCode = urlConn.getResponseCode();
                    DemoVideoHelper.logInfo("DemoVideoApplication", "post response = " + nStatusCode);

                    // Any other status leaves the stored times untouched; on 200 the body is read
                    // in 1024-byte chunks until read returns -1.
                    if (nStatusCode == 200) {
                        in = urlConn.getInputStream();
                        out = new ByteArrayOutputStream();

                        byte[] buff = new byte[1024];
                        int l = 0;
                        while((l=in.read(buff))!=-1){
                            out.write(buff, 0, l);
                        }
                        // Decoded with the platform default charset; the body must be JSON with a
                        // data object holding a numeric time, or getJSONObject/getLong throw and
                        // the catch only logs.
                        String response = new String(out.toByteArray());
                        DemoVideoHelper.logInfo("DemoVideoApplication", "post result = " + response + " --ok");

                        JSONObject json = new JSONObject(response);
                        JSONObject data = json.getJSONObject("data");

                        long time = data.getLong("time");

                        // NetworkTime is stored together with the local clock at the moment of
                        // receipt, in a preferences file separate from the one behind the static
                        // accessors.
                        SharedPreferences monitor = getSharedPreferences("DemoAppAutoVideo", Context.MODE_PRIVATE);
                        monitor.edit().putLong("NetworkTime", time).apply();
                        monitor.edit().putLong("SystemTime", System.currentTimeMillis()).apply();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    DemoVideoHelper.logInfo("DemoVideoApplication", "err: " + e.toString());
                } finally {
                    //close all stream
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    if(out != null){
                        try {
                            out.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    // disconnect comes last, after both streams have been closed.
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }

        }
    });



    private void initServices() {
        // Must come first, since every pref accessor used later, including applyUseTime at the end
        // of this method, reads this field.
        prefs = getSharedPreferences("DemoModeSharedPreferences", Context.MODE_PRIVATE);
        
        ContentResolver cr = getContentResolver();
        // A LOCATION_MODE of 0, which is off and also the default when unset, is switched to high
        // accuracy so a provider can deliver the fix requested below.
        if (Settings.Secure.getInt(cr, Settings.Secure.LOCATION_MODE, 0) == 0) {
            Settings.Secure.putInt(cr, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
        
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either fine or coarse permission is enough; with neither, no location is requested and
        // the stored longitude, latitude and location keep their previous values.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || 
            ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
        String bestProvider;
        // The network provider is used when enabled, otherwise GPS, without checking whether GPS
        // itself is enabled.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            bestProvider = LocationManager.GPS_PROVIDER;
        } else {
            bestProvider = LocationManager.NETWORK_PROVIDER;
        }
        // Zero minimum time and distance ask for the first available fix; the listener removes
        // itself on that fix, so at most one location is handled per registration.
        locationManager.requestLocationUpdates(bestProvider, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(final Location loc){
                DemoVideoHelper.logDebug("DemoVideoApplication", "onLocationChanged " + loc);
                locationManager.removeUpdates(this);
                // Geocoder.getFromLocation blocks, so reverse geocoding runs on its own thread
                // instead of the listener callback.
                new Thread(new Runnable() {
                    public void run() {
                        Geocoder geocoder = new Geocoder(getApplicationContext(), java.util.Locale.CHINA);
                        try {
                            List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                            // Only the first address is used; with no result or an exception
                            // nothing is written, so earlier stored values remain.
                            if (addresses != null && addresses.size() > 0) {
                                Address address = addresses.get(0);
                                DemoVideoHelper.logDebug("DemoVideoApplication", "onLocationChanged " + address.getAddressLine(0));
                                // Coordinates are stored as strings so checkAndReportDemoInfo can
                                // copy them straight into its request params.
                                putPref("longitude", "" + loc.getLongitude());
                                putPref("latitude", "" + loc.getLatitude());
                                putPref("location", address.getAddressLine(0));
                            }
                        } catch (Exception e) {
                            DemoVideoHelper.logInfo("DemoVideoApplication", "e = " + e.toString());
                        }
                    }
                }).start();
            }
            @Override
            public void onProviderDisabled(String provider){
            }
            @Override
            public void onProviderEnabled(String provider){
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras){
            }
        });
        }
        
        requestManager = new HttpManager(getApplicationContext());
        // The same requestCode channel carries both command 10 and command 9, so this single
        // callback receives both kinds of response.
        requestManager.registerCallback(requestCode, callback);
        
        // Registered after requestManager exists, because a screen-off broadcast leads through
        // applyUseTime to requests.
        registerScreenReceiver();
        applyUseTime();
    }
    
    public void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();   
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("bbk.intent.action.KILL_ALL_APPS_DONE");
        registerReceiver(screenReceiver, filter);
    }
    
    /**
     * Entry point of the report chain, called at startup and on every screen-off. Example: with
     * lastReportTime unset (0), the gate passes once demo mode is on; after a walk finished at
     * corrected time T, the next run needs a corrected time above T + 64,800,000 ms.
     */
    public void applyUseTime()
    {
        DemoVideoHelper.logInfo("DemoVideoApplication", "applyUseTime isReporting = " + isReporting);
        // in demo mode, report at most once every 18 hours
        if (DemoUtil.isDemoMode() && !isReporting && (getLongPref("lastReportTime", 0) < VideoUtil.getCorrectedTime(getApplicationContext()) - 18 * 3600 * 1000)) {
            checkAndReportDemoInfo();
        }
    }
    
    /**
     * Two paths: with no cached info, or with info older than 86,400,000 ms, it requests command
     * 10, whose callback caches the data and calls back in here; otherwise it sets isReporting and
     * walks past days on the executor.
     */
    public void checkAndReportDemoInfo() {
        DemoVideoHelper.logInfo("DemoVideoApplication", "checkAndReportDemoInfo");
        
        if (getStringPref("lastInfo", "").equals("") || (getLongPref("lastTime", 0) < VideoUtil.getCorrectedTime(getApplicationContext()) - 24 * 3600 * 1000)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("imei", ProductUtil.getImei(getApplicationContext()));
            params.put("model", ProductUtil.getBbkModel());
            // This branch does not set isReporting; the walk starts only after the command 10
            // response re-enters this method.
            requestManager.request(requestCode, 10, params);
        } else {
            isReporting = true;
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);

                        // lastInfo is stored encrypted by the callback and decrypted here; each
                        // day's params reuse its fields plus the stored location strings.
                        String info = requestManager.decryptString(getStringPref("lastInfo", ""));
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("imei", JsonUtil.getStringFromString(info, "imei"));
                        params.put("model", JsonUtil.getStringFromString(info, "model"));
                        params.put("version", ProductUtil.getVersion());
                        params.put("province", JsonUtil.getStringFromString(info, "province"));
                        params.put("city", JsonUtil.getStringFromString(info, "city"));
                        params.put("zone", JsonUtil.getStringFromString(info, "zone"));
                        params.put("store", JsonUtil.getStringFromString(info, "store"));
                        params.put("phone", JsonUtil.getStringFromString(info, "phone"));
                        params.put("longitude", getStringPref("longitude", ""));
                        params.put("latitude", getStringPref("latitude", ""));
                        params.put("location", getStringPref("location", ""));
                        params.put("useage", JsonUtil.getStringFromString(info, "useage"));

                        // Both times are formatted to a date string and parsed back as millis with
                        // a yyyy-MM-dd pattern, so the loop steps from one date value to the next.
                        long registerTime = Long.parseLong(VideoUtil.dateToMillis(VideoUtil.formatTimestamp(JsonUtil.getStringFromString(info, "registerTime"), null), "yyyy-MM-dd"));
                        long currentTime = Long.parseLong(VideoUtil.dateToMillis(VideoUtil.formatTimestamp("" + VideoUtil.getCorrectedTime(getApplicationContext()), null), "yyyy-MM-dd"));
                        long reportTime = registerTime;
                        // At most 30 days are walked. Example: registered 45 days ago, reportTime
                        // starts at currentTime minus 30 days; registered 10 days ago, it starts
                        // at registerTime.
                        if ((currentTime - registerTime) > 30 * DateUtils.DAY_IN_MILLIS) {
                            reportTime = currentTime - 30 * DateUtils.DAY_IN_MILLIS;
                        }
                        DemoVideoHelper.logInfo("DemoVideoApplication", "checkAndReportDemoInfo registerTime = " + registerTime + ", currentTime = " + currentTime + ", reportTime = " + reportTime);
                            // Only whole days ending at or before currentTime are visited, so the
                            // current day is never reported. Example: registerTime = currentTime -
                            // 3 days visits three days.
                            while ((reportTime + DateUtils.DAY_IN_MILLIS) <= currentTime) {
                            DemoVideoHelper.logInfo("DemoVideoApplication", "checkAndReportDemoInfo reportTime = " + reportTime);
                                String date = VideoUtil.formatTimestamp("" + reportTime, null);
                            // record_<date> marks a day as sent; marked days, and days with zero
                            // use, are skipped without any request.
                            if (!getBooleanPref("record_" + date, false)) {
                                TimeStatsHelper timeStatsHelper = new TimeStatsHelper(getApplicationContext());
                                timeStatsHelper.initAllAppsTimeStats(reportTime, reportTime + DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS);
                                long useTime = timeStatsHelper.getTotalUsedTime();
                                DemoVideoHelper.logInfo("DemoVideoApplication",  "report demo info, date = " + date + ", use time = " + useTime);
                                if (useTime > 0) {
                                    reportDate = date;
                                    params.put("date", date);
                                    // The integer steps truncate useTime / 3,600,000 to one
                                    // decimal place. Example: 5,500,000 / 3600 = 1527.7, cast to
                                    // 1527, / 100 = 15, / 10.0f = 1.5.
                                    params.put("useInfo", "" + (long)(useTime * 1.0f / 3600) / 100 / 10.0f);
                                    // the request callback continues with the next day
                                    requestManager.request(requestCode, 9, params);
                                    // Returns with isReporting still true. On success the callback
                                    // marks the day and calls back in, which restarts the walk and
                                    // skips marked days; onFailure clears the flag instead.
                                    return;
                                }
                            }
                                reportTime = reportTime + DateUtils.DAY_IN_MILLIS;
                        }
                        // Reached only when every day in the window is marked or empty; this is
                        // the time applyUseTime compares against its 18-hour gap.
                        putPref("lastReportTime", VideoUtil.getCorrectedTime(getApplicationContext()));
                    } catch (Exception e) {
                        DemoVideoHelper.logError("DemoVideoApplication", "checkAndReportDemoInfo error = " + e.toString());
                    }
                    // Also reached after an exception, which leaves lastReportTime unchanged, so
                    // the next screen-off tries again.
                    isReporting = false;
                }
            });
        }
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            DemoVideoHelper.logInfo("DemoVideoApplication", "==onReceive==" + action);
            if (action == null) {
                return;
            }
            // Screen-off restarts the report check and the other listed action stops the monitor
            // service; screen-on only reaches the log line.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                applyUseTime();
            } else if (action.equals("bbk.intent.action.KILL_ALL_APPS_DONE")) {
                stopDemoMonitorService();
            }
        }
    };

    private HttpManager.ResponseListener callback = new HttpManager.ResponseListener() {

        @Override
        public void onSuccess(final int command, final JSONObject json) {
            DemoVideoHelper.logInfo("DemoVideoApplication", "onCallback = " + command + " == " + json.toString());
            // A command 10 response is used only with code 0 and a data object; caching it with
            // the current corrected time makes the re-entered checkAndReportDemoInfo take its
            // day-walk branch.
            if (JsonUtil.getInt(json, "code", -1) == 0) {
                if (command == 10) {
                    JSONObject data = JsonUtil.getJSONObject(json, "data");
                    if (data != null) {
                        putPref("lastTime", VideoUtil.getCorrectedTime(getApplicationContext()));
                        putPref("lastInfo", requestManager.encryptString(data.toString()));
                        checkAndReportDemoInfo();
                    }
                }
            }

            // Command 9 is handled without checking the code. The day is marked with a synchronous
            // commit, and the walk resumes only if that write succeeds.
            if (command == 9) {
                if (prefs.edit().putBoolean("record_" + reportDate, true).commit()) {
                    checkAndReportDemoInfo();
                }
            }
        }

        @Override
        public void onFailure(final int command, final int error) {
            // Clearing the flag lets the next screen-off restart the walk, and the unmarked day is
            // tried again; a command 10 failure changes nothing.
            if (command == 9) {
                isReporting = false;
            }

        }

        @Override
        public void onWait(int command) {

        }
    };
    
    public HttpManager getRequestManager() {
        return requestManager;
    }

    /**
     * Order matters: the executor must exist before initServices, which may submit report work.
     */
    public void startup() {
        initThread.start();
        // getInt returns the default 0 when the setting is absent, so an absent or zero switch is
        // set to 1.
        if (Settings.Secure.getInt(getContentResolver(), "key_time_manager_function_switch", 0) == 0) {
            Settings.Secure.putInt(getContentResolver(), "key_time_manager_function_switch", 1);
        }
        // Core size 1, at most 3 threads, zero keep-alive and a work queue bounded at 5 entries.
        executor = new DemoThreadPoolExecutor(1, 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(5));
        startService(new Intent(this, UpdateService.class));
        TrackerConfig.init(instance, false);
        TrajectoryReporter.setMachineId("0");
        DemoVideoHelper.logInfo("LoginStatus", "setRouseLogo(\"0\")");
        initServices();
        // Store demo mode starts the monitor service; any other mode sets the system property
        // instead.
        if (DemoUtil.isStoreDemoMode()) {
            startDemoMonitorService();
        } else {
            DemoUtil.setSystemProperty("sys.demo.no_charge_protect", "1");
        }
    }
    
    public boolean isPermissionAccepted() {
        return this.getSharedPreferences("vivovideo_permission_accepted", Context.MODE_PRIVATE).getBoolean("permission_accepted", false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DemoVideoHelper.logInfo("DemoVideoApplication", "======onConfigurationChanged======");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DemoVideoHelper.logInfo("DemoVideoApplication", "======onCreate======");
        instance = this;
        // Without the accepted flag nothing is initialised: prefs, requestManager and executor all
        // stay null.
        if (isPermissionAccepted()) {
            startup();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DemoVideoHelper.logInfo("DemoVideoApplication", "======onTerminate======");
        // interrupt only sets the thread's interrupt flag, and is issued only while the init
        // thread is still running.
        if (initThread != null) {
            if (initThread.isAlive()) {
                initThread.interrupt();
            }
        }
        if (requestManager != null) {
            requestManager.clear();
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Only persists the flag; startup is not called here, so onCreate runs it on a later process
     * start.
     */
    public void setPermissionAccepted() {
        DemoVideoHelper.logInfo("DemoVideoApplication", "setPermissionAccepted");
        this.getSharedPreferences("vivovideo_permission_accepted", Context.MODE_PRIVATE)
            .edit().putBoolean("permission_accepted", true).apply();
    }
    
}
