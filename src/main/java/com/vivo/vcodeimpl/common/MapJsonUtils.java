/*
 * Turns string maps into org.json objects; toJson builds on toJsonObject, so both share its null
 * handling.
 */
package com.vivo.vcodeimpl.common;

import org.json.JSONObject;

import java.util.Map;

public class MapJsonUtils {
    /**
     * @return the map as a JSON object, or null for a null map
     */
    public static JSONObject toJsonObject(Map<String, String> map) {
        return map == null ? null : new JSONObject(map);
    }

    /**
     * @return the map as JSON text; a null map gives "{}"
     */
    public static String toJson(Map<String, String> map) {
        JSONObject object = toJsonObject(map);
        return object == null ? "{}" : object.toString();
    }
}
