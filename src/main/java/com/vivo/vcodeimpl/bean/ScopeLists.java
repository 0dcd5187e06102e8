/*
 * Holds three package-name lists read from the JSON keys "F", "N" and "K", and ranks a package by
 * the first list that contains it; toString serialises the object back through GsonUtils.
 */
package com.vivo.vcodeimpl.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.common.GsonUtils;

import java.util.List;

public class ScopeLists {

    @SerializedName("F")
    private List<String> highList;

    @SerializedName("N")
    private List<String> midList;

    @SerializedName("K")
    private List<String> lowList;

    /**
     * Checks the high, mid and low lists in that order, so a package in several lists gets the
     * highest rank. A null list is skipped, and a package found in none gets 0.
     */
    public int priorityOf(String packageName) {
        synchronized (this) {
            if (highList != null && highList.contains(packageName)) {
                return 3;
            } else if (midList != null && midList.contains(packageName)) {
                return 2;
            } else if (lowList != null && lowList.contains(packageName)) {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public String toString() {
        return GsonUtils.toJson(this);
    }
}
