/*
 * Pairs a name in cname with the address it resolves to, as two plain strings with getters and
 * setters.
 */
package com.talroria.sdp.vo;

/**
 * 域名解析记录：域名与解析地址
 */
public class DNSRecord {

    private String cname;
    private String address;

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
