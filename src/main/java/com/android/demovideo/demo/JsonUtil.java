/*
 * Static helpers that read and write values with org.json without letting JSONException escape.
 * Each reader either parses a string or reads an existing JSONObject. When parsing or lookup
 * fails, it prints the stack trace and returns a fallback instead of throwing: the caller's
 * default, -1, an empty string or null. String-based readers parse the whole text on every call,
 * so reading several keys from the same text parses it each time. getJSONObjectAt,
 * getJSONObjectString and getJSONObject have no null check, so callers must pass a non-null
 * container.
 */
package com.android.demovideo.demo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析工具类
 */
public class JsonUtil {
    /**
     * 从jsonString中获取对应value的int型值
     *
     * @param jsonString   json格式的String
     * @param key          key
     * @param defaultValue 缺省值
     * @return int值
     */
    public static int getIntFromString(String jsonString, String key, int defaultValue) {
        // Null input returns the default at once, before any parsing is attempted.
        if (jsonString == null || key == null) {
            return defaultValue;
        }
        try {
            // Malformed text throws while parsing. getInt also throws when the key is absent or
            // the value cannot be read as an int, and both cases end in the catch and return
            // defaultValue. For example, {"a":"x"} with key a returns the default.
            JSONObject json = new JSONObject(jsonString);
            return json.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * 从JsonObject中获取对应value的int型值
     *
     * @param jsonObject   JSONObject
     * @param key          key
     * @param defaultValue 缺省值
     * @return int值
     */
    public static int getInt(JSONObject jsonObject, String key, int defaultValue) {
        // Unlike getIntFromString, nothing is parsed here, so only a missing or non-numeric value
        // leads to the fallback.
        if (jsonObject == null || key == null) {
            return defaultValue;
        }
        try {
            return jsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * 从jsonString中获取对应value的String值
     *
     * @param jsonString json格式的String
     * @param key        key
     * @return String值
     */
    public static String getStringFromString(String jsonString, String key) {
        if (jsonString == null || key == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            // A missing key throws and so yields the empty string, the same result as null input.
            // Callers cannot tell these cases apart from a stored empty value.
            return json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 从JsonObject中获取对应value的String值
     *
     * @param jsonObject   JSONObject
     * @param key          key
     * @return String值
     */
    public static String getString(JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null) {
            return "";
        }
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取JSONArray中指定位置的JSONObject
     *
     * @param jsonArray   JSONArray
     * @param key          位置
     * @return JSONObject值
     */
    public static JSONObject getJSONObjectAt(JSONArray jsonArray, int key) {
        try {
            // An index out of range or an element that is not an object throws, which returns
            // null.
            return jsonArray.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从JsonObject中获取对应value的boolean值
     *
     * @param jsonObject   JSONObject
     * @param key          key
     * @param defaultValue 缺省值
     * @return boolean值
     */
    public static boolean getBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
        if (jsonObject == null || key == null) {
            return defaultValue;
        }
        try {
            return jsonObject.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * 从jsonString中获取对应名为key的int型值，存在返回key对应的值，不存在则返回-1
     *
     * @param jsonString json格式的String
     * @param key        key
     * @return int值
     */
    public static int getIntFromStringOrMinusOne(String jsonString, String key) {
        // The fixed -1 fallback means a stored value of -1 looks the same as a missing key or
        // malformed text.
        if (jsonString == null || key == null) {
            return -1;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            return json.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 将<key:value>整型数据放入jsonString中
     *
     * @param jsonString 输入输出json字符串
     * @param key        key
     * @param value      key对应的value
     */
    public static String putIntToJsonString(String jsonString, String key, int value) {
        // If the text cannot be parsed, the input is returned unchanged. On success the result is
        // re-serialized, so any existing value under key is overwritten and spacing may differ
        // from the input.
        try {
            JSONObject json = new JSONObject(jsonString);
            json.put(key, value);
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * 获取数组
     *
     * @param jsonObject 获取数据
     */
    public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
        // Returns null for a missing key or a value that is not an array, so callers must check
        // for null before iterating.
        if (jsonObject == null || key == null) {
            return null;
        }
        try {
            return jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取JSONObject的字符串
     *
     * @param data JSONObject数据
     * @param key  key
     */
    public static String getJSONObjectString(JSONObject data, String key) {
        // outData stays null when the key is absent or holds something other than an object.
        String  outData = null;
        try {
            JSONObject object = data.getJSONObject(key);
            outData = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return outData;
    }


    /**
     * Returns the nested object itself rather than its text. VerifyActivity checks for the null
     * result when "data" is missing.
     */
    public static JSONObject getJSONObject(JSONObject data, String key) {
        JSONObject object = null;
        try {
            object = data.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
