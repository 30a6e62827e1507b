/*
 * Holds one stored location: IP, province, city and coordinates, each a string with a plain getter
 * and setter and no checks.
 */
package com.talroria.sdp.vo;

/**
 * 定位信息（存储的JSON，未存储时各项为空）
 */
public class AddressInfo {

    private String ip;
    private String province;
    private String city;
    /**
     * Longitude and latitude are strings, so callers parse them themselves; any field is null when
     * nothing was stored.
     */
    private String longitude;
    private String latitude;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
