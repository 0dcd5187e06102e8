/*
 * Holds one entry of a region list read from JSON, where the level picks the keys for its name and
 * first-word fields: province keys for 1, city keys for 2 and zone keys for 3.
 */
package com.android.demovideo.demo.widget;

import com.android.demovideo.demo.JsonUtil;

import org.json.JSONObject;

public class RegionItem {
    int level;
    String firstWord;
    String name = "";
    boolean enabled = false;

    RegionItem(JSONObject job, int level) {
        this.level = level;

        // For any other level, name stays empty and firstWord stays null.
        switch (this.level) {
            case 1:
                name = JsonUtil.getString(job, "province");
                firstWord = JsonUtil.getString(job, "provFirstWord");
                break;
            case 2:
                name = JsonUtil.getString(job, "city");
                firstWord = JsonUtil.getString(job, "cityFirstWord");
                break;
            case 3:
                name = JsonUtil.getString(job, "zone");
                firstWord = JsonUtil.getString(job, "zoneFirstWord");
                break;
        }
    }

    @Override
    public String toString() {
        // With an unknown level this yields "null#", since firstWord was never set.
        return firstWord + "#" + name;
    }
}
