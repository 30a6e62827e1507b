/*
 * Plain bean of device, user, system and location fields shared by the online and challenge
 * requests. Being abstract, it is only created through a subclass: ObtainRequest adds nothing, and
 * ChallengeRequest adds the challenge state and code. Every field is a String with a plain getter
 * and setter, with no validation, defaulting or trimming. A field that is never set therefore
 * stays null, and an empty string is kept as given. Because both subclasses share these fields, a
 * field added here appears in both the online and the challenge requests.
 */
package com.talroria.sdp.request;

/**
 * online与challenge共用的请求参数。ChallengeRequest不是ObtainRequest：ControllerHandler按instanceof
 * 区分两者，ObtainRequest发送online，ChallengeRequest发送challenge
 */
public abstract class DeviceRequest {

    private String method;
    private String device;
    private String version;
    private String platform;
    private String userid;
    private String username;
    private String refreshkey;
    private String entityid;
    private String osverion;
    private String cpuid;
    private String diskid;
    private String ipaddr;
    private String province;
    private String city;
    /**
     * Longitude and latitude are held as Strings, so whoever sets them decides their format and
     * precision; nothing here parses or checks the range.
     */
    private String longitude;
    private String latitude;
    private String mac;
    private String avtype;
    private String avversion;
    private String hostname;

    /**
     * The accessors below are direct pass-throughs: setting a value and reading it back returns
     * the same reference, with nothing copied or converted.
     */
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRefreshkey() {
        return refreshkey;
    }

    public void setRefreshkey(String refreshkey) {
        this.refreshkey = refreshkey;
    }

    public String getEntityid() {
        return entityid;
    }

    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }

    public String getOsverion() {
        return osverion;
    }

    public void setOsverion(String osverion) {
        this.osverion = osverion;
    }

    public String getCpuid() {
        return cpuid;
    }

    public void setCpuid(String cpuid) {
        this.cpuid = cpuid;
    }

    public String getDiskid() {
        return diskid;
    }

    public void setDiskid(String diskid) {
        this.diskid = diskid;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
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

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getAvtype() {
        return avtype;
    }

    public void setAvtype(String avtype) {
        this.avtype = avtype;
    }

    public String getAvversion() {
        return avversion;
    }

    public void setAvversion(String avversion) {
        this.avversion = avversion;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
