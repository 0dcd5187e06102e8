/*
 * Checks a remote server for a newer version of this app. checkUpdate reads the installed version
 * and either reuses the last server reply cached in the DemoVideoUpdate preferences or fetches a
 * new one through requestUpdateInfo. It returns the server's app entry only when that entry's
 * version code is higher. requestUpdateInfo gathers device, version and uptime fields,
 * form-encodes them with buildQuery, POSTs them and reads the body with readStream. getNetworkType
 * both gates cache reuse and sets the shouldShowCancel flag; all of this is blocking network I/O
 * on the calling thread.
 */
package com.android.demovideo.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.util.ProductUtil;

public class UpdateUtils {

    private Context context;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. Fresh requests are made at most
     * this often, unless a check fails before its timestamp is saved.
     */
    private static final Long CHECK_INTERVAL_MS = 86400000L;
    private static UpdateUtils instance = null;

    /**
     * The first caller's context is kept for the life of the process; contexts passed on later
     * calls are ignored.
     */
    public static UpdateUtils getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateUtils(context);
        }
        return instance;
    }

    public UpdateUtils(Context context) {
        this.context = context;
    }

    /**
     * Reads the stream to its end and decodes the bytes with the platform default charset; the
     * stream is left open for the caller to close.
     */
    public static String readStream(InputStream inStream) {
        String data = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // A response cut off by a read error is not returned as data.
            e.printStackTrace();
            return "";
        }
        data = new String(outStream.toByteArray());//通过ByteArrayOutputStream对象的toByteArray（）方法获取一个byte[]数组
        return data;
    }

    /**
     * Joins entries as key=value pairs separated by &, URL-encoding only the values, so {appver:
     * "1.0 beta"} becomes appver=1.0+beta. Entry order follows the map's iteration order.
     */
    public static StringBuffer buildQuery(Map<String, String> params, String encoding) {
        StringBuffer sb = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), encoding));
                sb.append("&");
            }
            // For an empty map this index is -1, so the call throws, the exception is logged, and
            // an empty buffer is returned.
            sb.deleteCharAt(sb.length() - 1);// 删除最后一个字符"&"
        } catch (Exception e) {
            // Any exception ends the loop, and the text built up to that point is returned as is.
            e.printStackTrace();
        }

        return sb;
    }


    /**
     * Milliseconds since boot, time spent asleep included, as a decimal string sent with each
     * update request.
     */
    public static String getElapsedTime() {
        long time = SystemClock.elapsedRealtime();
        return "" + time;
    }


    /**
     * Reads the identifier for SIM slot 1 through FtTelephony; it is sent as the imei field of the
     * update request.
     */
    public static String getImei(Context context) {
        FtTelephony telephony = FtTelephonyAdapter.getFtTelephony(context);
        return telephony.getImei(FtTelephony.SIM_SLOT_1);
    }

    /**
     * Returns NETWORK_NONE, NETWORK_WIFI, NETWORK_2G, NETWORK_3G, NETWORK_4G or NETWORK_MOBILE.
     * Wi-Fi wins whenever it is connected or connecting, even if another network is the active
     * one. Otherwise a connected or connecting mobile network is classified by the active
     * network's subtype.
     */
    public static String getNetworkType(Context context) {
        String networkType = "NETWORK_NONE";
        String subtypeName;
        int networkSubtype = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return networkType;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); // maybe null
        // With no active network, or one that is not available, the result is NETWORK_NONE before
        // Wi-Fi or mobile state is looked at.
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return networkType;
        }

        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null) {
            NetworkInfo.State wifiState = wifiNetworkInfo.getState();
            if (wifiState != null
                    && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
                networkType = "NETWORK_WIFI";
                return networkType;
            }
        }
        NetworkInfo mobileNetworkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetworkInfo != null) {
            NetworkInfo.State mobileState = mobileNetworkInfo.getState();
            subtypeName = mobileNetworkInfo.getSubtypeName();
            if (mobileState != null
                    && (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING)) {
                // The subtype comes from the active network info, while the state and subtype name
                // come from the mobile network info.
                networkSubtype = activeNetworkInfo.getSubtype();
            } else {
                return networkType;
            }
        } else {
            return networkType;
        }

        switch (networkSubtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkType = "NETWORK_2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkType = "NETWORK_3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = "NETWORK_4G";
                break;
            default:
                // Subtypes not listed above fall back to the subtype name. An unlisted code
                // reported with the name WCDMA counts as 3G, while one with any other name becomes
                // NETWORK_MOBILE.
                if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA") ||
                        subtypeName.equalsIgnoreCase("CDMA2000")) {
                    networkType = "NETWORK_3G";
                } else {
                    networkType = "NETWORK_MOBILE";
                }
        }
        return networkType;
    }


    /**
     * POSTs the form-encoded parameters with 3 second connect and read timeouts and returns the
     * response body on HTTP 200. Any other status, or any exception, yields an empty string, which
     * checkUpdate treats as no update.
     */
    public String requestUpdateInfo(String pkgs, String version) {
        String cmd = ProductUtil.getServerUrl("https://appstore.example/third-service/appinfo");
        String result = "";
        Map<String, String> params = new HashMap<>();
        params.put("pkgs", pkgs);
        params.put("channel", "3");
        params.put("imei", getImei(context));
        params.put("model", ProductUtil.getModel());
        params.put("productName", ProductUtil.getBbkModel());
        params.put("sysver", ProductUtil.getVersion());
        params.put("romver", ProductUtil.getRomVersion());
        params.put("appver", version);
        params.put("elapsedtime", getElapsedTime());
        DemoVideoHelper.logInfo("UpdateUtils", "shouldUpdateApp post info=" + params);
        // Content-Length below is set from this array's length, so the body written must be
        // exactly these bytes.
        byte[] data = buildQuery(params, "utf-8").toString().getBytes();
        DemoVideoHelper.logInfo("UpdateUtils", "shouldUpdateApp post data=" + data.length);
        try {
            URL url = new URL(cmd);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(data);
            outputStream.close();
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                result = readStream(inputStream);
                inputStream.close();
                DemoVideoHelper.logInfo("UpdateUtils", "post result = " + result);
            }
            conn.disconnect();
        } catch (Exception e) {
            DemoVideoHelper.logInfo("UpdateUtils", "err: " + e.toString());
        }

        return result;
    }


    /**
     * Returns the server's app entry, with a shouldShowCancel flag added, when the server version
     * code exceeds the installed one. It returns null when there is no reply, no newer version, or
     * any exception.
     */
    public JSONObject checkUpdate() {
        JSONObject value = null;
        try {
            SharedPreferences sp = context.getSharedPreferences("DemoVideoUpdate", Context.MODE_PRIVATE);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            String version = packageInfo.versionName;
            int code = packageInfo.versionCode;

            String result = "";
            // The cached reply is reused only when an earlier check saw a higher server version
            // than the installed one and the device is on Wi-Fi. For example, installed code 5,
            // stored code 7 and Wi-Fi means the cache is reused.
            if (code < sp.getInt("last_version_code", 0) && "NETWORK_WIFI".equalsIgnoreCase(getNetworkType(context))) {
                result = sp.getString("last_app_info", "");
            }
            // A fresh request replaces any cached choice once more than a day has passed; with no
            // stored time the default 0 makes the first call always fetch.
            if (System.currentTimeMillis() - sp.getLong("last_check_time", 0) > CHECK_INTERVAL_MS) {
                result = requestUpdateInfo(context.getPackageName(), version);
            }
            DemoVideoHelper.logInfo("UpdateUtils", "last app info=" + result);
            if ("".equalsIgnoreCase(result)) {
                return value;
            }
            JSONObject response = new JSONObject(result);
            JSONArray arrayValue = response.getJSONArray("value");
            // Only the first element of the value array is used, and its versionCode string is
            // parsed to int. A missing key or a non-numeric value throws, is logged, and leads to
            // null.
            JSONObject appInfo = arrayValue.getJSONObject(0);
            int serverVersionCode = Integer.parseInt(appInfo.getString("versionCode"));
            if (serverVersionCode > code) {
                value = appInfo;
                // shouldShowCancel is true whenever the device is not on Wi-Fi.
                value.put("shouldShowCancel", !"NETWORK_WIFI".equalsIgnoreCase(getNetworkType(context)));
            }
            // These writes happen only after parsing succeeds, whether the reply was fetched or
            // reused. A reused reply also resets last_check_time: with code 5 installed, 7 stored
            // and a check two hours old, the next fetch moves a full day from now.
            sp.edit().putLong("last_check_time", System.currentTimeMillis()).apply();
            sp.edit().putInt("last_version_code", serverVersionCode).apply();
            sp.edit().putString("last_app_info", result).apply();
        } catch (Exception e) {
            DemoVideoHelper.logInfo("UpdateUtils", "check update json error:" + e.toString());
        }
        return value;
    }
}
