/*
 * Sends analytics events to the vcode Tracker. Each method logs the event, stamps it with the
 * current time and puts any key-value parameters in a map. It then passes a SingleEvent built with
 * the same fixed "98" and 1000 arguments.
 */
package com.android.demovideo.util;

import com.android.demovideo.DemoVideoHelper;
import com.vivo.vcode.Tracker;

import java.util.HashMap;
import java.util.Map;

/*
* 单个事件上报的时候调用
*/
public class VcodeUtils {
    public static void reportSingleEvent(String type) {
        long time = System.currentTimeMillis();
        DemoVideoHelper.logInfo("VcodeUtils", "vcodeSingleReport eventId = " + type);
        // An event with no parameters still sends an empty map, not null.
        HashMap<String, String> map = new HashMap<>();
        com.vivo.vcode.bean.SingleEvent singleEvent = new com.vivo.vcode.bean.SingleEvent("98", type, time, 1000, map);
        Tracker.onSingleEvent(singleEvent);
    }

    public static void reportSingleEventWithParam(String eventId, String key, String value) {
        long time = System.currentTimeMillis();
        DemoVideoHelper.logInfo("VcodeUtils", "vcodeSingleWithParam eventId = " + eventId + " key = " + key + " value = " + value);
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        com.vivo.vcode.bean.SingleEvent singleEvent = new com.vivo.vcode.bean.SingleEvent("98", eventId, time, 1000, map);
        Tracker.onSingleEvent(singleEvent);
    }

    public static void reportSingleEventWith2Params(String eventId, String key1, String value1, String key2, String value2) {
        long time = System.currentTimeMillis();
        DemoVideoHelper.logInfo("VcodeUtils", "vcodeSingleWith2Param eventId = " + eventId + " key1 = " + key1 + " value1 = " + value1 + " key2 = " + key2 + " value2 = " + value2);

        Map<String, String> map = new HashMap<>();
        map.put(key1, value1);
        // If key1 equals key2, only value2 stays in the map.
        map.put(key2, value2);
        com.vivo.vcode.bean.SingleEvent singleEvent = new com.vivo.vcode.bean.SingleEvent("98", eventId, time, 1000, map);
        Tracker.onSingleEvent(singleEvent);
    }
}
