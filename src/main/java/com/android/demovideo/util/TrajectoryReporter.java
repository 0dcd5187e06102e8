/*
 * Reports a trajectory record to a remote report service as a signed HTTPS POST and hands the
 * outcome back through a callback. postTrajectory builds a JSON body from the caller's map and
 * signs the query parameters with SHA-1 over key, secret and body. It then starts a worker thread
 * that posts the body and reads the reply with readStream. The worker posts a message to
 * responseHandler, whose callback converts it into onResult with result code 0 and the parsed
 * JSON, or 1 and null. machineId is static, so every instance in the process shares it.
 */
package com.android.demovideo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.android.demovideo.DemoVideoHelper;

public class TrajectoryReporter {

    /**
     * Process-wide value with the default "0" until setMachineId replaces it.
     */
    private static String machineId = "0";
    private ResultCallback callback;
    private Map<String, String> paramCache;
    private SimpleDateFormat dateFormat;
    private String appKey;
    private String secretKey;
    private String version;



    public interface ResultCallback {
        void onResult(int requestCode, int resultCode, JSONObject jsonObject);
    }

    /**
     * The Handler binds to the constructing thread's Looper, so construct this on a thread that
     * has one, such as the main thread; otherwise Handler throws, and onResult later runs on that
     * thread.
     */
    public TrajectoryReporter(ResultCallback callback) {
        this.paramCache = new HashMap<>();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        this.appKey = "YOUR_APP_KEY";
        this.secretKey = "YOUR_APP_SECRET";
        this.version = "1.0";
        this.responseHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Inside this anonymous class, callback resolves to the constructor parameter
                // rather than the field, so assigning the field afterwards does not affect it.
                if (msg.what == 0) {
                    callback.onResult(msg.arg1, 0, (JSONObject) msg.obj);
                    DemoVideoHelper.logDebug("VivoTraceUtils", "======msg.obj = " + msg.obj);
                } else {
                    callback.onResult(msg.arg1, 1, null);
                }
                return false;
            }
        });
        this.callback = callback;
    }

    public static String getMachineId() {
        return machineId;
    }

    public static String getImei(Context context) {
        return FtTelephonyAdapter.getFtTelephony(context).getImei(FtTelephony.SIM_SLOT_1);
    }

    public static void setMachineId(String machineId) {
        TrajectoryReporter.machineId = machineId;
    }

    /**
     * Hashes the platform-default-charset bytes of input and writes each byte as two uppercase hex
     * digits, giving 40 characters.
     */
    private String sha1Hex(String input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hashBytes = digest.digest(input.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hashBytes.length; i++) {
                // Masking with 0xFF makes the byte unsigned: byte -1 becomes 255, giving "ff" and
                // then "FF".
                String hex = Integer.toHexString(hashBytes[i] & 0xFF);
                if (hex.length() == 1) {
                    // Integer.toHexString drops leading zeros, so byte 10 gives "a" and is padded
                    // to "0A" to keep two digits per byte.
                    hexString.append("0");
                }
                hexString.append(hex.toUpperCase());
            }
            return hexString.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
    // Null trust managers make the context use the platform's default certificate checks.
    private static void initSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1; on an IOException
     * it keeps whatever bytes were read before the error.
     */
    public String readStream(InputStream inStream) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            while (true) {
                int len = inStream.read(buffer);
                if (len == -1) {
                    break;
                } else
                    outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            DemoVideoHelper.logDebug("VivoTraceUtils", "dealResponseResult e = " + e.toString());
        }
        // Decodes with the platform default charset.
        String resultData = new String(outStream.toByteArray());
        DemoVideoHelper.logDebug("VivoTraceUtils", "resultData = " + resultData);
        return resultData;
    }

    private Handler responseHandler;

    /**
     * Returns at once: the network work runs on a new thread started by each call, and the result
     * arrives later through the callback.
     */
    public void postTrajectory(Map<String, String> paramsMap){
        String postUrlPath = "https://report-server.example/report/machineServlet?appKey=" + appKey + "&format=json&version=" + version;
        DemoVideoHelper.logDebug("VivoTraceUtils", "postUrlPath = " + postUrlPath);
        String dealerId = paramsMap.get("dealerId");
        String usersId = paramsMap.get("usersId");
        String prototypeLogo = paramsMap.get("prototypeLogo");
        String loginLogo = paramsMap.get("loginLogo");
        String rouseLogo = paramsMap.get("rouseLogo");
        String imei = paramsMap.get("imei");
        String method = "cloud.data.emomachine.trajectory.add";
        String requestChannel = "APP";
        // Locale.US keeps the digits and separators ASCII whatever the device locale is.
        String trajectoryTime = dateFormat.format(new Date());
        // The caller's values are quoted as JSON strings; a missing map key becomes "".
        String requestBody = "{\"method\":\"" + method + "\",\"langCode\":\"zh_CN\",\"trajectoryTime\":\"" + trajectoryTime + "\", \"dealerId\":" + JSONObject.quote(dealerId) + ", \"usersId\": " + JSONObject.quote(usersId) + ", \"imei\": " + JSONObject.quote(imei) + ", \"mobileType\": \"" + ProductUtil.getVersionPrefix() + "\", \"prototypeLogo\": " + JSONObject.quote(prototypeLogo) + ", \"loginLogo\": " + JSONObject.quote(loginLogo) + ", \"rouseLogo\": " + JSONObject.quote(rouseLogo) + ", \"requestChannel\": \"" + requestChannel + "\" }";
        DemoVideoHelper.logDebug("VivoTraceUtils", "requestBody = " + requestBody);
        try {
            Date date = new Date();
            trajectoryTime = dateFormat.format(date);
            // The same string goes into the signed text and, URL-encoded, into the query.
            final String timeStamp = trajectoryTime;

            DemoVideoHelper.logInfo("VivoTraceUtils", "param.toString() = " + paramsMap.toString());

            DemoVideoHelper.logInfo("VivoTraceUtils", "questString = " + requestBody);

            // Text to sign: the request parameters wrapped by key and secret on both ends
            StringBuilder signText = new StringBuilder();
            // The middle parameters are appended in alphabetical order of their names; with key K
            // and secret S the text reads
            // KSappKeyKformatjsonparam_json{...}timestamp...version1.0SK.
            signText.append(appKey).append(secretKey);
            signText.append("appKey").append(appKey);
            signText.append("format").append("json");
            signText.append("param_json").append(requestBody);
            signText.append("timestamp").append(timeStamp);
            signText.append("version").append(version);
            signText.append(secretKey).append(appKey);

            DemoVideoHelper.logDebug("VivoTraceUtils", "timestamp = " + timeStamp);

            StringBuilder postUrl = new StringBuilder();
            // The base address is whatever ProductUtil.getServerUrl returns for the report path;
            // the query then carries appKey, format, version, timestamp and sign.
            postUrl.append(ProductUtil.getServerUrl("https://report-server.example/report/machineServlet")).append("?appKey=").append(appKey);
            postUrl.append("&").append("format=json");
            postUrl.append("&").append("version=").append(version);
            postUrl.append("&").append("timestamp=");
            // Encoding is needed because the timestamp contains a space and colons: the space
            // becomes + and each colon %3A.
            postUrl.append(URLEncoder.encode(timeStamp, "utf-8"));
            postUrl.append("&").append("sign=");
            // The sign is the 40-character uppercase SHA-1 hex of the text built above.
            String sign = sha1Hex(signText.toString()).toUpperCase();
            postUrl.append(sign);
            paramsMap.toString();

            DemoVideoHelper.logInfo("VivoTraceUtils", "timeStamp = " + timeStamp);
            DemoVideoHelper.logInfo("VivoTraceUtils", "postUrlPath = " + postUrl.toString());

            final String url = postUrl.toString();
            final String body = requestBody;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    // Content-Length is taken from this byte array, so it matches what is written
                    // even when the body holds non-ASCII text.
                    byte[] options = body.getBytes();
                    try {
                        // Replaces the default SSL socket factory for every HttpsURLConnection in
                        // the process, and does so on each post.
                        TrajectoryReporter.initSslContext();
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setUseCaches(false);
                        connection.setRequestProperty("connection", "close");
                        connection.setRequestProperty("Charset", "UTF-8");
                        connection.setRequestProperty("Content-Type", "text/plain");
                        connection.setRequestProperty("Content-Length", String.valueOf(options.length));
                        outputStream = connection.getOutputStream();
                        outputStream.write(options);
                        outputStream.flush();
                        int responseCode = connection.getResponseCode();
                        DemoVideoHelper.logInfo("VivoTraceUtils", "post response = " + responseCode);

                        // Only status 200 is read; any other status, including other 2xx codes, is
                        // reported as failure. A body that is not a JSON object throws
                        // JSONException and also ends as failure in the catch below.
                        if (responseCode == 200) {
                            inputStream = connection.getInputStream();
                            DemoVideoHelper.logInfo("VivoTraceUtils", "inputStream = " + inputStream);
                            String resultStr = readStream(inputStream);
                            DemoVideoHelper.logInfo("VivoTraceUtils", "post result = " + resultStr + " --ok");
                            Message message = new Message();
                            message.what = 0;
                            JSONObject jsonObject = new JSONObject(resultStr);
                            DemoVideoHelper.logInfo("VivoTraceUtils", "result jsonObject = " + jsonObject);
                            message.obj = jsonObject;
                            responseHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 1;
                            responseHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DemoVideoHelper.logInfo("VivoTraceUtils", "err: " + e.toString());
                        DemoVideoHelper.logInfo("VivoTraceUtils", "quest err: = " + e.toString());
                        Message message = new Message();
                        message.what = 1;
                        responseHandler.sendMessage(message);
                    } finally {
                        // Close errors are ignored so that one failing close does not stop the
                        // other close or the disconnect.
                        try {
                            if (inputStream != null)
                                inputStream.close();
                        } catch (Exception e) {
                        }
                        try {
                            if (outputStream != null)
                                outputStream.close();
                        } catch (Exception e) {
                        }
                        if (connection != null)
                            connection.disconnect();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            DemoVideoHelper.logInfo("VivoTraceUtils", "err: " + e.toString());
            Message message = new Message();
            message.what = 1;
            responseHandler.sendMessage(message);
        }
    }
}
