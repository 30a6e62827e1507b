/*
 * Keeps process-wide mutable state in public static fields: boolean flags, several String-keyed
 * HashMaps, and pairs of long byte counters for download and upload. Any class can read and
 * overwrite these fields directly.
 */
package com.talroria.sdp.constants;

import java.util.HashMap;
import java.util.Map;

public class SDPConstants  {

    public static boolean isRunning = false;
    public static Map<String, Object> addrMap = new HashMap<String, Object>();
    /**
     * volatile applies only to the map reference. When a whole new map is assigned, other threads
     * see it, but puts and removals inside the HashMap get no visibility or locking from this
     * keyword.
     */
    public static volatile Map<String, Object> serverCtxMap = new HashMap<String, Object>();
    public static volatile Map<String, Object> gwShortMap = new HashMap<String, Object>();
    public static boolean isOpen = false;
    public static volatile Map<String, Integer> saddrMap = new HashMap<String, Integer>();
    /**IPV6网关短地址*/
    public static volatile Map<String, Object> saddrIpv6Map = new HashMap<String, Object>();

    // 重连线程启动标记
    public static boolean isStartReconnectThread = true;

    /**
     * Declaring a long field volatile makes each single read and write of it atomic. A
     * read-then-update sequence on it is still two separate steps.
     */
    public static volatile long lastTotalDownRateBytes = 0L;
    public static volatile long totalDownRateBytes = 0L;

    public static volatile long lastTotalUpRateBytes = 0L;
    public static volatile long totalUpRateBytes = 0L;

    public static volatile Map<String, Object> dnsHeaderMap = new HashMap<String, Object>();

    public static volatile Map<String, Object> typeMap = new HashMap<String, Object>();


}
