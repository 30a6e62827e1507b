/*
 * Holds network settings as plain strings, passed through verbatim by every accessor except
 * getKport, which substitutes a fixed default when no usable value is stored. No field is parsed,
 * split or validated here.
 */
package com.talroria.sdp.vo;

import android.text.TextUtils;

//网络配置信息
public class NetworkInfo {

    /**
     * Every value is kept exactly as set, so a null stored here comes back as null from its
     * getter.
     */
    private String routes;
    private String dnses;
    private String gwhost;
    private String gwport;
    private String domains;
    private String kport;
    private String gwtype;
    private String fakedomains;
    private String gwname;

    public String getRoutes() {
        return routes;
    }

    public void setRoutes(String routes) {
        this.routes = routes;
    }

    public String getDnses() {
        return dnses;
    }

    public void setDnses(String dnses) {
        this.dnses = dnses;
    }

    public String getGwhost() {
        return gwhost;
    }

    public void setGwhost(String gwhost) {
        this.gwhost = gwhost;
    }

    public String getGwport() {
        return gwport;
    }

    public void setGwport(String gwport) {
        this.gwport = gwport;
    }

    public String getDomains() {
        return domains;
    }

    public void setDomains(String domains) {
        this.domains = domains;
    }

    public String getKport() {
        // TextUtils.isEmpty is true for null and for an empty string, so both return "55840"; the
        // field itself is not changed, and any other text, even a single space, is returned
        // unchanged.
        if (TextUtils.isEmpty(kport)) {
            return "55840";
        }
        return kport;
    }

    public void setKport(String kport) {
        this.kport = kport;
    }

    public String getGwtype() {
        return gwtype;
    }

    public void setGwtype(String gwtype) {
        this.gwtype = gwtype;
    }

    public String getFakedomains() {
        return fakedomains;
    }

    public void setFakedomains(String fakedomains) {
        this.fakedomains = fakedomains;
    }

    public String getGwname() {
        return gwname;
    }

    public void setGwname(String gwname) {
        this.gwname = gwname;
    }
}
