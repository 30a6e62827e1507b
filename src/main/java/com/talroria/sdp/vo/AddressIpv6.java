/*
 * Mutable holder for a port plus two groups of four ints, saddr1 to saddr4 and daddr1 to daddr4,
 * each set and read on its own with no validation or link between the fields.
 */
package com.talroria.sdp.vo;

public class AddressIpv6 {
    private int port;

    /**
     * Four 32-bit ints give 128 bits per group; nothing here fixes which part is most significant,
     * and a word whose top bit is set reads back negative as an int, unlike the long words kept by
     * Ipv6Header.
     */
    private int saddr1;
    private int saddr2;
    private int saddr3;
    private int saddr4;

    private int daddr1;
    private int daddr2;
    private int daddr3;
    private int daddr4;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSaddr1() {
        return saddr1;
    }

    public void setSaddr1(int saddr1) {
        this.saddr1 = saddr1;
    }

    public int getSaddr2() {
        return saddr2;
    }

    public void setSaddr2(int saddr2) {
        this.saddr2 = saddr2;
    }

    public int getSaddr3() {
        return saddr3;
    }

    public void setSaddr3(int saddr3) {
        this.saddr3 = saddr3;
    }

    public int getSaddr4() {
        return saddr4;
    }

    public void setSaddr4(int saddr4) {
        this.saddr4 = saddr4;
    }

    public int getDaddr1() {
        return daddr1;
    }

    public void setDaddr1(int daddr1) {
        this.daddr1 = daddr1;
    }

    public int getDaddr2() {
        return daddr2;
    }

    public void setDaddr2(int daddr2) {
        this.daddr2 = daddr2;
    }

    public int getDaddr3() {
        return daddr3;
    }

    public void setDaddr3(int daddr3) {
        this.daddr3 = daddr3;
    }

    public int getDaddr4() {
        return daddr4;
    }

    public void setDaddr4(int daddr4) {
        this.daddr4 = daddr4;
    }
}
