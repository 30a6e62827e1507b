/*
 * Holds one gateway's name, IP and status code; status is 0 after construction, and nothing here
 * keeps it within 0 to 2.
 */
package com.talroria.sdp.vo;

/**
 * 数据中心（网关）状态：0新建，1已连接，2失败或关闭
 */
public class DataCenter {

    private String name;
    private String ip;
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
