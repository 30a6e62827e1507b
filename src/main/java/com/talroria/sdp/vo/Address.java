/*
 * Mutable holder for three int values, port, saddr and daddr, each read and written through its
 * own getter and setter with no checks or derived values.
 */
package com.talroria.sdp.vo;

public class Address {

	private int port;
    private int saddr;
    private int daddr;

    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public int getSaddr() {
        return saddr;
    }
    public void setSaddr(int saddr) {
        this.saddr = saddr;
    }
    public int getDaddr() {
        return daddr;
    }
    public void setDaddr(int daddr) {
        this.daddr = daddr;
    }
}
