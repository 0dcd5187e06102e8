/*
 * Plain holder of the version strings recorded with an event, filled through setters and read back
 * through getters. toString prints all five fields for logging.
 */
package com.vivo.vcodeimpl.db.bean;

/**
 * The versions an event was recorded under: system, SDK, implementation and module.
 */
public class VersionInfo {
    private String svs;
    private String sdk;
    private String implVer;
    /**
     * PostEventDataDto has fields with these same five names.
     */
    private String mvc;
    private String mvn;

    public String getSvs() {
        return svs;
    }

    public void setSvs(String svs) {
        this.svs = svs;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getImplVer() {
        return implVer;
    }

    public void setImplVer(String implVer) {
        this.implVer = implVer;
    }

    public String getMvc() {
        return mvc;
    }

    public void setMvc(String mvc) {
        this.mvc = mvc;
    }

    public String getMvn() {
        return mvn;
    }

    public void setMvn(String mvn) {
        this.mvn = mvn;
    }

    @Override
    public String toString() {
        // Every field appears even when unset, and a null one prints as the word null.
        return "[svs=" + svs + ", sdk=" + sdk + ", implVer=" + implVer + ", mvc=" + mvc + ", mvn=" + mvn + "]";
    }
}
