/*
 * Setter-only holder of the six device values sent with a module config request. Every field is a
 * String that starts null, and all six names also appear on PostEventDataDto.
 */
package com.vivo.vcodeimpl.net;

/**
 * The device parameters sent with a module config request; serialised as JSON.
 */
public class RequestConfigDto {
    private String adro;
    private String prd;
    private String did;
    private String cm;
    private String svs;
    private String rom;

    public void setAdro(String adro) {
        this.adro = adro;
    }

    public void setPrd(String prd) {
        this.prd = prd;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setCm(String cm) {
        this.cm = cm;
    }

    public void setSvs(String svs) {
        this.svs = svs;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }
}
