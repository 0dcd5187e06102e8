/*
 * Mutable bag of one upload's common parameters, each set by its own setter. No field can be read
 * back through this class, so its JSON form comes from a serializer that reads the private fields.
 * Every String field stays null until set; only et and gaid_limited are not strings, so numeric
 * values must be turned into text before they are set.
 */
package com.vivo.vcodeimpl.net;

/**
 * The common parameters sent with each upload of events; serialised as JSON.
 */
public class PostEventDataDto {
    private String adro;
    private String prd;
    private String model;
    /**
     * vaid, aaid, oaid and guid share their names with IdentifierManager's getters, where VAID and
     * OAID may be empty strings.
     */
    private String vaid;
    private String aaid;
    private String oaid;
    private String guid;
    /**
     * gaid and gaid_limited match the two fields of AdInfo by name.
     */
    private String gaid;
    private String did;
    private String cm;
    private String e;
    private String p;
    private String rom;
    private String custom;
    private String s1Time;
    private String s1Type;
    private String s2Time;
    private String s2Type;
    /**
     * svs through mvn are the five fields of VersionInfo under the same names.
     */
    private String svs;
    private String sdk;
    private String implVer;
    private String mvc;
    private String mvn;
    private String ps;
    /**
     * CommonStatusStore uses the key nr too, for the network type number written as text.
     */
    private String nr;
    private String tr;
    private String mid;
    private String mpkg;
    private String tier;
    private String osn;
    private String osv;
    /**
     * et starts at 0 and gaid_limited at false until set.
     */
    private long et;
    private boolean gaid_limited;

    public void setAdro(String adro) {
        this.adro = adro;
    }

    public void setPrd(String prd) {
        this.prd = prd;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVaid(String vaid) {
        this.vaid = vaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setCm(String cm) {
        this.cm = cm;
    }

    public void setE(String e) {
        this.e = e;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public void setS1Time(String s1Time) {
        this.s1Time = s1Time;
    }

    public void setS1Type(String s1Type) {
        this.s1Type = s1Type;
    }

    public void setS2Time(String s2Time) {
        this.s2Time = s2Time;
    }

    public void setS2Type(String s2Type) {
        this.s2Type = s2Type;
    }

    public void setSvs(String svs) {
        this.svs = svs;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public void setImplVer(String implVer) {
        this.implVer = implVer;
    }

    public void setMvc(String mvc) {
        this.mvc = mvc;
    }

    public void setMvn(String mvn) {
        this.mvn = mvn;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public void setNr(String nr) {
        this.nr = nr;
    }

    public void setTr(String tr) {
        this.tr = tr;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMpkg(String mpkg) {
        this.mpkg = mpkg;
    }

    public void setTier(String tier) {
        this.tier = tier;
    }

    public void setOsn(String osn) {
        this.osn = osn;
    }

    public void setOsv(String osv) {
        this.osv = osv;
    }

    public void setEt(long et) {
        this.et = et;
    }

    public void setGaid_limited(boolean gaid_limited) {
        this.gaid_limited = gaid_limited;
    }
}
