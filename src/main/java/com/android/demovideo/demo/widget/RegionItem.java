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

        // Levels 1, 2 and 3 read the province, city and zone keys. Any other level keeps name ""
        // and firstWord null, so toString gives "null#".
        switch (this.level) {
            case 1:
                name = JsonUtil.getString2(job, "province");
                firstWord = JsonUtil.getString2(job, "provFirstWord");
                break;
            case 2:
                name = JsonUtil.getString2(job, "city");
                firstWord = JsonUtil.getString2(job, "cityFirstWord");
                break;
            case 3:
                name = JsonUtil.getString2(job, "zone");
                firstWord = JsonUtil.getString2(job, "zoneFirstWord");
                break;
        }
    }

    @Override
    public String toString() {
        // Joins firstWord, "#" and name, in that order.
        return firstWord + "#" + name;
    }
}
