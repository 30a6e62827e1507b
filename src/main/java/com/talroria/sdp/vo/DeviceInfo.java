/*
 * Wraps one entityid, the device identifier passed to the offline and bind calls.
 */
package com.talroria.sdp.vo;

/**
 * 设备信息
 */
public class DeviceInfo {

    private String entityid;

    public String getEntityid() {
        return entityid;
    }

    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }
}
