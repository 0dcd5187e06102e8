/*
 * Immutable pair of an advertising id and its limit-tracking flag, both fixed when the object is
 * built.
 */
package com.vivo.vcodeimpl.identifier;

/**
 * The advertising id and whether the user limited ad tracking.
 */
public class AdInfo {
    private final String gaid;
    private final boolean gaidLimited;

    public AdInfo(String gaid, boolean gaidLimited) {
        this.gaid = gaid;
        this.gaidLimited = gaidLimited;
    }

    public String getGaid() {
        return gaid;
    }

    public boolean isGaidLimited() {
        return gaidLimited;
    }
}
