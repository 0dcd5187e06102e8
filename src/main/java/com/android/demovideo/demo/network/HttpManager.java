/*
 * Runs encrypted HTTP requests on a small thread pool and hands each outcome to the listener
 * registered for its channel, on the context's main thread. request first checks the network and
 * looks for duplicates. It then encrypts the address and parameters, records a RequestTask and
 * queues that task's body. The body posts a result or an error code as a Message, and
 * dispatchMessage decodes it and calls onWait, onFailure or onSuccess. The tasks list holds the
 * requests in flight, and a result reaches no one unless a listener is registered for its channel.
 */
package com.android.demovideo.demo.network;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.StaticHandler;
import com.android.demovideo.util.ProductUtil;
import com.vivo.security.VivoSecurityCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
    private static final String TAG = "HttpManager";
    private VivoSecurityCipher cipher = null;
    private RequestHandler handler = null;
    private ConnectivityManager connectivityManager = null;
    private Context context = null;
    /**
     * Maps a channel to its single listener. registerCallback refuses a second listener for the
     * same key.
     */
    private final Map<Integer, ResponseListener> callbacks = new HashMap<>();
    /**
     * Requests in flight. request refuses a repeat of a channel and type pair with error 4, so
     * there is at most one entry per pair. Entries leave through removeTask, unregisterCallback or
     * clear.
     */
    private final List<RequestTask> tasks = new ArrayList<>();
    /**
     * Holds the channel plus type and the elapsed-realtime stamp of the last accepted call.
     * request uses them to drop a repeat within 500 ms without any callback.
     */
    private int lastRequestKey = 0;
    private long lastRequestTime = 0;
    /**
     * The field is static, so every instance submits to the pool built by the latest constructor
     * call.
     */
    private static DemoThreadPool executor;

    public HttpManager(Context context) {
        this.context = context;
        // One core thread, up to three threads and five queued tasks. Once the threads and the
        // queue are full, execute throws, and request reports that as error 3.
        executor = new DemoThreadPool(1, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(5));
        cipher = new VivoSecurityCipher(this.context);
        // The handler is built on the main looper, so dispatchMessage and every listener call run
        // on the main thread.
        handler = new RequestHandler(this.context, this.context.getMainLooper());
    }

    /**
     * 请求结果回调接口
     */
    public interface ResponseListener {
        /**
         * Each method gets the request type with the channel already stripped from it.
         */
        void onSuccess(int reqType, JSONObject result);
        void onWait(int reqType);
        void onFailure(int reqType, int err);
    }

    /**
     * Posts a wait notice (arg1 1) one second later. If the result arrives first, removeTask
     * deletes the notice by its what value, so onWait fires only for requests slower than a
     * second.
     */
    private void sendPendingMessage(int channel, int what) {
        RequestHandler handler = this.handler;
        if (handler != null) {
            Message msg = new Message();
            // what packs channel and type by addition, so the channel is expected in the thousands
            // and the type below 1000, which is how dispatchMessage splits them.
            msg.what = channel + what;
            msg.arg1 = 1;
            handler.sendMessageDelayed(msg, 1000L);
        }
    }

    /**
     * Posts a failure (arg1 2) at once, with the code in arg2. The codes used are 1 for no
     * network, 2 for a timeout with the probe address unreachable, 3 for other failures and 4 for
     * a repeat of a request in flight.
     */
    private void sendResultCode(int channel, int what, int error) {
        RequestHandler handler = this.handler;
        if (handler != null) {
            Message msg = new Message();
            msg.what = channel + what;
            msg.arg1 = 2;
            msg.arg2 = error;
            handler.sendMessage(msg);
        }
    }

    /**
     * Posts a success (arg1 3) with the parsed response as obj.
     */
    private void sendResult(int channel, int what, JSONObject obj) {
        RequestHandler handler = this.handler;
        if (handler != null) {
            Message msg = new Message();
            msg.what = channel + what;
            msg.arg1 = 3;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    /**
     * For channel 2000 and type 5, what is 2005, which gives channel 2005 / 1000 * 1000 = 2000 and
     * type 2005 % 1000 = 5. Messages for a channel with no listener are dropped.
     */
    private void dispatchMessage(Message msg) {
        if (msg == null) {
            return;
        }

        DemoVideoHelper.logInfo(TAG, "handleMessage what = " + msg.what);
        // what = 通道（千位）+ 请求类型（余数）
        int channel = msg.what / 1000 * 1000;
        int what = msg.what % 1000;
        ResponseListener callback;
        synchronized (this.callbacks) {
            callback = this.callbacks.get(channel);
        }
        if (callback == null) {
            return;
        }
        switch (msg.arg1) {
            case 1:
                callback.onWait(what);
                break;
            case 2:
                // Error 4 refuses a repeat; the request it repeats is still running.
                if (msg.arg2 != 4) {
                    removeTask(channel, what);
                }
                callback.onFailure(what, msg.arg2);
                break;
            case 3:
                // The task is removed before the callback, so the listener can issue the same
                // request again from onSuccess without getting error 4.
                removeTask(channel, what);
                callback.onSuccess(what, (JSONObject) msg.obj);
                break;
        }
    }

    /**
     * Drops the first task that matches both channel and type. It then removes every queued
     * message with that what value, including a wait notice not yet delivered.
     */
    private void removeTask(int channel, int what) {
        synchronized (this.tasks) {
            for (int i = 0; i < this.tasks.size(); i++) {
                if (this.tasks.get(i).channel == channel && this.tasks.get(i).messageType == what) {
                    this.tasks.remove(this.tasks.get(i));
                    break;
                }
            }
        }

        RequestHandler handler = this.handler;
        if (handler != null) {
            handler.removeMessages(channel + what);
        }
    }

    /**
     * Types 6, 7, 8 and 12 keep the initial address, and 1 to 5 and 9 to 11 each get their own.
     * Every other type starts from an empty string before ProductUtil.getServerUrl, and request
     * reports an empty result as error 3.
     */
    private String getUrl(int messageType) {
        String url = "https://service.example/v2/machine/save/";
        switch (messageType) {
            case 1:
                url = "https://service.example/v2/verify/";
                break;
            case 2:
                url = "https://service.example/v2/store/provinces/";
                break;
            case 3:
                url = "https://service.example/v2/store/cities/";
                break;
            case 4:
                url = "https://service.example/v2/store/zones/";
                break;
            case 5:
                url = "https://service.example/v2/store/exist/";
                break;
            // 以下类型使用默认地址
            case 12:
            case 8:
            case 7:
            case 6:
                break;
            case 11:
                url = "https://service.example/v2/faq/info/";
                break;
            case 10:
                url = "https://service.example/v2/machine/info/";
                break;
            case 9:
                url = "https://service.example/v2/machine/use/";
                break;
            default:
                url = "";
                break;
        }
        return ProductUtil.getServerUrl(url);
    }

    /**
     * Returns true only if a stream to the home address opens; any exception gives false. The
     * request task calls this after a socket timeout to choose between error 2 and error 3.
     */
    public static boolean isNetworkReachable() {
        boolean result = false;
        InputStream stream = null;
        try {
            URL url = new URL(ProductUtil.getServerUrl("https://home.example"));
            stream = url.openStream();
            result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 读取信息
     * @param is 输入流
     * @return 解密后的字符串
     */
    public String readResponse(InputStream is) {
        // Reads the whole stream in 1 KB chunks, and an IOException stops reading but keeps the
        // bytes read so far. The text is decoded in the platform default charset, and if
        // decryption throws, the raw text is returned.
        int len;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String str = new String(baos.toByteArray());
        try {
            str = cipher.aesDecryptResponse(str);
        } catch (Exception e) {
            DemoVideoHelper.logError(TAG, "e = " + e.toString());
        }

        return str;
    }

    /**
     * On any cipher failure the result is an empty string, not an exception.
     */
    public String encryptString(String input) {
        String result = "";

        try {
            result = cipher.aesEncryptString(input);
        } catch (Exception e) {
            DemoVideoHelper.logInfo(TAG, "decodeString error = " + e.toString());
        }

        return result;
    }

    /**
     * Uses the same failure rule as encryptString.
     */
    public String decryptString(String input) {
        String result = "";

        try {
            result = cipher.aesDecryptString(input);
        } catch (Exception e) {
            DemoVideoHelper.logInfo(TAG, "decodeString error = " + e.toString());
        }

        return result;
    }

    /**
     * 构造提交字符串
     * @param params 描述字符串内容的Map对象
     * @param charset 编码类型
     * @return 字符串
     */
    public StringBuilder buildQuery(Map<String, String> params, String charset) {
        // Joins entries in map iteration order as key=value pairs separated by &, encoding only
        // the values; for a value x y in utf-8 the pair is a=x+y. On an empty map,
        // deleteCharAt(-1) throws and is caught, so an empty builder comes back. An unsupported
        // charset likewise stops early with the pairs built so far.
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(entry.getKey()).append("=");
                query.append(URLEncoder.encode(entry.getValue(), charset));
                query.append("&");
            }
            query.deleteCharAt(query.length() - 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return query;
    }

    /**
     * 清除所有回调列表
     */
    public void clear() {
        // Tasks already running are not marked cancelled. Their later results are dropped in
        // dispatchMessage unless a listener is registered again for the channel.
        this.callbacks.clear();
        this.tasks.clear();
        RequestHandler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 网络请求接口
     * @param channel 消息类型
     * @param messageType 消息
     * @param params 请求参数
     */
    public void request(int channel, int messageType, Map<String, String> params) {
        // 500ms 内的重复请求直接忽略
        if (this.lastRequestKey == channel + messageType && this.lastRequestTime > SystemClock.elapsedRealtime() - 500) {
            return;
        }
        // The steps run in this order: debounce, network check, duplicate check, wait notice, then
        // address lookup. Because the notice comes before the address lookup, each later error
        // result reaches removeTask through dispatchMessage and cancels the notice. params must be
        // non-null, and mutable when empty.
        this.lastRequestKey = channel + messageType;
        this.lastRequestTime = SystemClock.elapsedRealtime();

        if(!isNetworkAvailable()) {
            // No wait notice is sent on this path; the failure goes straight to the listener.
            sendResultCode(channel, messageType, 1);
            return;
        }

        // The running request is left untouched; only this repeat is refused.
        for (int i = 0; i < this.tasks.size(); i++) {
            if (this.tasks.get(i).channel == channel && this.tasks.get(i).messageType == messageType) {
                sendResultCode(channel, messageType, 4);
                return;
            }
        }
        sendPendingMessage(channel, messageType);
        String url = getUrl(messageType);
        if (url.equals("")) {
            sendResultCode(channel, messageType, 3);
            return;
        }

        if(params.size() == 0) {
            // An empty map gets a timestamp so the body is never empty. This writes into the
            // caller's map.
            params.put("timestamp", System.currentTimeMillis() + "");
        }

        try {
            // Any exception from here on gives error 3, including rejection by a full pool at
            // execute. When that error is dispatched, removeTask also drops the task already added
            // below.
            url = cipher.aesEncryptUrl(url);
            DemoVideoHelper.logInfo(TAG, "postUrl = " + url);
            DemoVideoHelper.logInfo(TAG, "param = " + params);
            params = cipher.aesEncryptPostParams(params);
            DemoVideoHelper.logInfo(TAG, "aesEncryptPostParams = " + params);

            String method = "POST";
            // Types 1 to 5, 10 and 11 use GET and all others use POST; the body is written either
            // way.
            switch (messageType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 10:
                case 11:
                    method = "GET";
                    break;
                default:
                    break;
            }

            RequestTask task = new RequestTask(channel, messageType, params, url, method);
            // The task is recorded before execute, so removeTask always finds it when the result
            // is dispatched.
            synchronized (this.tasks) {
                this.tasks.add(task);
            }
            executor.execute(task.body);
        } catch (Exception e) {
            e.printStackTrace();
            DemoVideoHelper.logInfo(TAG, "postData error = " + e.toString());
            sendResultCode(channel, messageType, 3);
        }
    }

    /**
     * 是否空闲，不在发送
     * @param channel 消息
     * @return true/false
     */
    public boolean isIdle(int channel) {
        // True when no request of any type is in flight on the channel.
        for (int i = 0; i < this.tasks.size(); i++) {
            if (this.tasks.get(i).channel == channel) {
                return false;
            }
        }
        return true;
    }

    /**
     * 注册发送回调处理接口
     * @param channel 消息类型
     * @param listener 发送回调处理接口
     */
    public boolean registerCallback(int channel, ResponseListener listener) {
        // Returns false and keeps the existing listener if the channel already has one, so
        // unregisterCallback must come first to replace it.
        synchronized (this.callbacks) {
            if (this.callbacks.containsKey(channel)) {
                return false;
            } else {
                this.callbacks.put(channel, listener);
            }
        }
        return true;
    }

    /**
     * 注销发送回调处理接口
     * @param channel 消息类型
     */
    public void unregisterCallback(int channel) {
        // Marks each in-flight task of the channel cancelled, so its worker posts nothing, and
        // removes it from the list. After each removal, i steps back so the element shifted into
        // that slot is still checked.
        synchronized (this.callbacks) {
            this.callbacks.remove(channel);
        }
        for (int i = 0; i < this.tasks.size(); i++) {
            if (this.tasks.get(i).channel == channel) {
                this.tasks.get(i).cancelled = true;
                this.tasks.remove(this.tasks.get(i));
                i--;
            }
        }
    }

    /**
     * True only with an active network that reports itself available. A missing
     * ConnectivityManager counts as no network.
     */
    public boolean isNetworkAvailable() {
        if (this.connectivityManager == null) {
            // Looked up lazily and cached.
            this.connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (this.connectivityManager == null) {
            return false;
        } else {
            NetworkInfo network = this.connectivityManager.getActiveNetworkInfo();
            return network != null && network.isAvailable();
        }
    }

    /**
     * One in-flight request: its encrypted address and parameters, its HTTP method, and the
     * channel and type its result is posted under. The constructor stores its first argument as
     * channel and its second as messageType.
     */
    public class RequestTask {
        private int channel = 0;
        /**
         * Set by unregisterCallback and checked before every post, so a cancelled request's
         * outcome is discarded.
         */
        private boolean cancelled = false;
        private Map<String, String> params = new HashMap<>();
        private String requestUrl = "";
        private int messageType = 0;
        private String requestMethod;

        RequestTask(int requestType, int transId, Map<String, String> params, String url, String method) {
            this.channel = requestType;
            this.messageType = transId;
            this.params = params;
            this.requestUrl = url;
            this.requestMethod = method;
        }

        /**
         * Runs on a pool thread. On status 200 it decrypts and parses the response and posts it;
         * any other status posts error 3. Runtime exceptions other than the two caught kinds
         * escape to the pool's afterExecute.
         */
        Runnable body = new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                OutputStream out = null;
                InputStream in = null;
                try {
                    StringBuilder query = buildQuery(params, "utf-8");
                    byte[] bytes = query.toString().getBytes();
                    URL url = new URL(requestUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connecting and each read may take up to 15 s.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod(requestMethod);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The length counts bytes in the platform default charset, the same encoding
                    // getBytes used for the body.
                    conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                    conn.setRequestProperty("Connection", "close");

                    out = conn.getOutputStream();
                    out.write(bytes);

                    int response = conn.getResponseCode();
                    DemoVideoHelper.logInfo(TAG, "post response = " + response);
                    if (response == 200) {
                        in = conn.getInputStream();
                        String line = readResponse(in);
                        DemoVideoHelper.logInfo(TAG, "post result = " + line + " --ok");
                        if (!cancelled) {
                            sendResult(channel, messageType, new JSONObject(line));
                        }
                    } else {
                        if (!cancelled) {
                            sendResultCode(channel, messageType, 3);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    DemoVideoHelper.logInfo(TAG, "err: " + e.toString());
                    e.printStackTrace();
                    // Reachable probe address gives error 3 and unreachable gives error 2. The
                    // probe runs on this pool thread and adds its own delay before the result.
                    if (!cancelled) {
                        if (isNetworkReachable()) {
                            sendResultCode(channel, messageType, 3);
                        } else {
                            sendResultCode(channel, messageType, 2);
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    DemoVideoHelper.logInfo(TAG, "err: " + e.toString());
                    if (!cancelled) {
                        sendResultCode(channel, messageType, 3);
                    }
                } finally {
                    // Streams are closed and the connection dropped on every path; close failures
                    // are only printed.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    if (conn != null) {
                        conn.disconnect();
                    }

                }
            }
        };
    }

    /**
     * Forwards every message on the main looper to its enclosing manager's dispatchMessage.
     */
    public class RequestHandler extends StaticHandler<Context> {
        RequestHandler(Context cxt, Looper looper) {
            super(cxt, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            HttpManager.this.dispatchMessage(msg);
        }
    }

    /**
     * Foreground time of all apps over a span, from the usage stats of the bucket size that the
     * interval asks for.
     */
    public static class TimeStatsHelper {
        private final UsageStatsManager usageStatsManager;
        private long totalUsedTime = 0;

        public TimeStatsHelper(Context context) {
            usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }

        /**
         * Picks the smallest bucket that holds the interval: up to one day daily, up to a week
         * weekly, up to 31 days monthly, otherwise yearly. A 3-day interval therefore queries
         * weekly stats. The total is reset first, so a null query result leaves 0 and not an
         * earlier sum.
         */
        public void initAllAppsTimeStats(long begin, long end, long interval) {
            int intervalType = UsageStatsManager.INTERVAL_YEARLY;
            if (interval <= DateUtils.DAY_IN_MILLIS) {
                intervalType = UsageStatsManager.INTERVAL_DAILY;
            } else if (interval <= DateUtils.WEEK_IN_MILLIS) {
                intervalType = UsageStatsManager.INTERVAL_WEEKLY;
            } else if (interval <= 31 * DateUtils.DAY_IN_MILLIS) {
                intervalType = UsageStatsManager.INTERVAL_MONTHLY;
            }
            totalUsedTime = 0;
            List<UsageStats> stats = usageStatsManager.queryUsageStats(intervalType, begin, end);
            if (stats != null) {
                for (UsageStats usageStats : stats) {
                    totalUsedTime += usageStats.getTotalTimeInForeground();
                }
            }
        }

        /** Milliseconds in the foreground over all apps, in the span last given to initAllAppsTimeStats. */
        public long getTotalUsedTime() {
            return totalUsedTime;
        }
    }
}
