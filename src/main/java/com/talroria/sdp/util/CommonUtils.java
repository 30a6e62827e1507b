/*
 * Static store and helper set for the SDK. It keeps login, gateway and network settings as strings
 * in one private SharedPreferences file, and works out which gateway channel, DNS server or
 * fake-IP pair applies to an address or domain. setContext must run first, because nearly every
 * helper reads the static context; it also creates the four app-facing handlers. The routing
 * helpers parse the saved network configs afresh on each call and use lists owned by the
 * ExecutionMethod singleton. The TLS helpers build contexts from a CA certificate and an optional
 * PKCS12 client store.
 */
package com.talroria.sdp.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.listener.DataCenterStatusListener;
import com.talroria.sdp.listener.MessageData;
import com.talroria.sdp.listener.PushMessageData;
import com.talroria.sdp.listener.TabMessageData;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.vo.DNSParsePair;
import com.talroria.sdp.vo.DNSRecord;
import com.talroria.sdp.vo.DataCenter;
import com.talroria.sdp.vo.Dnses;
import com.talroria.sdp.vo.NetworkInfo;
import com.talroria.sdp.vo.Routes;
import com.talroria.sdp.vo.UserInfo;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import io.netty.channel.ChannelHandlerContext;

/**
 * @Description 项目全局数值保存工具类
 */
public class CommonUtils {

    // sharedPreferences文件名称
    private static final String SP_NAME = "aissdp";

    // sharedPreferences保存键
    private static final String LOGIN_USER_NAME = "loginUserName";
    private static final String LOGIN_USER_PWD = "loginUserPwd";

    /**
     * All keys go through putString or getString and hold String values; networks and user info
     * are stored as JSON text and parsed when read.
     */
    private static final String SERVER_INFO_LIST = "serverlist";
    private static final String ADDRESS_INFO = "addressinfo";
    private static final String USER_INFO = "userinfo";

    private static final String SESSION_ID = "sessionid";
    private static final String V_ADDRESS = "vAddress";
    private static final String V_GATEWAY = "vGateway";
    private static final String NETWORKS = "networks";
    private static final String NETWORK = "network";
    private static final String ROUTES = "routes";
    private static final String DNSES = "dnses";
    private static final String METHOD = "method";
    private static final String CONTROLLER_IP = "controllerIp";
    private static final String UUID = "uuid";
    private static final String FINGERPRINT = "fingerprint";
    private static final String GATEWAY = "gateway";
    private static final String PORT = "port";
    private static final String AGREE = "agree";
    private static final String KNOCK_PORT = "knockPort";
    private static final String KNOCK_VERSION = "knockVersion";
    private static final String REMEMBER_PWD_FLAG = "rememberPwdFlag";
    private static final String REMEMBER_PWD = "rememberPwd";
    private static final String DNS_RECORD = "DNSRecord";
    private static final String SECRET = "secret";
    private static final String REFRESH = "refresh";

    // 客户端证书库（raw/server）类型与密码
    private static final String KEY_STORE_TYPE = "PKCS12";
    /**
     * getSSLContext uses this both to open the PKCS12 client store and to unlock its private key,
     * so both must share it.
     */
    private static final char[] KEY_STORE_PASSWORD = "talroria".toCharArray();

    /**
     * Every preference, system-service and file helper below dereferences this, so a call made
     * before setContext throws NullPointerException.
     */
    public static Context context;

    // 统一认证是否为金库（authdomain bj4a）
    public static boolean isGoldBank = false;

    // 回调给接入应用的消息处理（在主线程创建）
    public static MessageData appHandler;
    public static TabMessageData tabHandler;
    public static PushMessageData PushHandler;
    public static DataCenterStatusListener dataHandler;

    /**
     * 接入应用在主线程传入Context，同时创建各消息处理
     */
    public void setContext(Context context) {
        // Static state is assigned from an instance method, so any CommonUtils instance
        // reconfigures the SDK as a whole; UpdateDataCenterStatus sends through the dataHandler
        // assigned here.
        CommonUtils.context = context;
        appHandler = MessageData.getInstance();
        tabHandler = TabMessageData.getInstance();
        PushHandler = PushMessageData.getInstance();
        dataHandler = DataCenterStatusListener.getInstance();
    }

    /**
     * 保存用户名
     */
    public static void setLoginUserName(String loginUserName) {
        // commit writes synchronously, so the value is stored before the method returns; putString
        // repeats this pattern.
        SharedPreferences.Editor e = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        e.putString(LOGIN_USER_NAME, loginUserName);
        e.commit();
    }

    /**
     * 获取用户名
     */
    public static String getLoginUserName() {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Returns null when nothing was ever saved.
        return sp.getString(LOGIN_USER_NAME, null);
    }

    /**
     * 保存密码
     */
    public static void setLoginUserPwd(String loginUserPwd) {
        SharedPreferences.Editor e = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        e.putString(LOGIN_USER_PWD, loginUserPwd);
        e.commit();
    }

    /**
     * 获取密码
     */
    public static String getLoginUserPwd() {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(LOGIN_USER_PWD, null);
    }

    /**
     * Shared writer for the keys below; each call opens the preferences and commits one key, so
     * saving several values costs one synchronous write each.
     */
    private static void putString(String key, String value) {
        SharedPreferences.Editor e = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        e.putString(key, value);
        e.commit();
    }

    private static String getString(String key) {
        // A missing key gives null, which the JSON readers below treat the same as an empty value.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static Message getMessage(int what, String obj) {
        // Taken from Android's message pool; once a handler has dispatched it, the looper recycles
        // it, so it must not be reused after sending.
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        return message;
    }

    /**
     * 定位信息（AddressInfo的JSON），由接入应用写入
     */
    public static String getAddressInfo() {
        return getString(ADDRESS_INFO);
    }

    public static void setUserInfo(String userInfo) {
        putString(USER_INFO, userInfo);
    }

    /**
     * 未保存时返回空的UserInfo
     */
    public static UserInfo getUserInfo() {
        String userInfo = getString(USER_INFO);
        // A missing or empty value gives a fresh UserInfo instead of null.
        if (TextUtils.isEmpty(userInfo)) {
            return new UserInfo();
        }
        return JSONObject.parseObject(userInfo, UserInfo.class);
    }

    public static void setvAddress(String vAddress) {
        putString(V_ADDRESS, vAddress);
    }

    public static void setvGateway(String vGateway) {
        putString(V_GATEWAY, vGateway);
    }

    public static void setNetwork(String network) {
        putString(NETWORK, network);
    }

    public static String getNetwork() {
        return getString(NETWORK);
    }

    /**
     * 保存网关配置列表（NetworkInfo数组），路由、DNS、域名查找都以此为准
     */
    public static void setNetworkConfigs(String networks) {
        putString(NETWORKS, networks);
    }

    private static List<NetworkInfo> getNetworkConfigs() {
        // Parsed afresh on every call, so a later setNetworkConfigs is seen at once by all
        // lookups; the array order decides which gateway wins when several match.
        String networks = getString(NETWORKS);
        if (TextUtils.isEmpty(networks)) {
            return new ArrayList<>();
        }
        return JSONObject.parseArray(networks, NetworkInfo.class);
    }

    public static void setRoutes(String routes) {
        putString(ROUTES, routes);
    }

    public static void setDnses(String dnses) {
        putString(DNSES, dnses);
    }

    public static void setMethod(String method) {
        putString(METHOD, method);
    }

    public static void setGateway(String gateway) {
        putString(GATEWAY, gateway);
    }

    public static String getGateway() {
        return getString(GATEWAY);
    }

    public static void setPort(String port) {
        putString(PORT, port);
    }

    public static String getPort() {
        return getString(PORT);
    }

    public static void setRefresh(String refresh) {
        putString(REFRESH, refresh);
    }

    public static String getRefresh() {
        return getString(REFRESH);
    }

    public static String getSecret() {
        return getString(SECRET);
    }

    /**
     * 设备唯一标识，首次生成后保存（36位）
     */
    public static String getUuid() {
        String uuid = getString(UUID);
        // The first call creates and stores a random UUID; later calls read the same one back for
        // as long as the preferences survive.
        if (TextUtils.isEmpty(uuid)) {
            uuid = java.util.UUID.randomUUID().toString();
            putString(UUID, uuid);
        }
        return uuid;
    }

    /**
     * 无线网卡MAC地址，取不到时返回空串
     */
    public static String getNewMac() {
        try {
            // Only the interface named wlan0 is read; a missing interface, a null hardware address
            // or any exception gives an empty string.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // A separator goes before every byte except the first, and %02X prints negative
                // bytes unsigned: bytes 0x0A, 0x1B give 0A:1B.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 本机网卡地址（非回环）
     */
    public static String getIPHost(boolean ipv4) throws Exception {
        // Returns the first match in interface enumeration order, so when there are several
        // interfaces the result depends on that order; an empty string when none matches.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (!address.isLoopbackAddress() && (ipv4 ? address instanceof Inet4Address : address instanceof Inet6Address)) {
                    return address.getHostAddress();
                }
            }
        }
        return "";
    }

    /**
     * 是否设置了锁屏密码
     */
    public static boolean isSecured1() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as not secured.
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    /**
     * 是否有VPN网络在使用
     */
    public static boolean vpnInUse() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any network that carries TRANSPORT_VPN counts, whichever app created it.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 应用私有目录下的文件是否存在
     */
    public static boolean existsFile(String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    private static TrustManagerFactory getTrustManagerFactory(InputStream ca) throws Exception {
        // An in-memory store of the platform default type, holding only the one certificate read
        // from ca under alias ca; reading it consumes the stream.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(ca));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        return tmf;
    }

    /**
     * 双向认证：信任ca证书，客户端证书来自证书库client
     */
    public static SSLContext getSSLContext(InputStream ca, InputStream client) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        // client must hold a PKCS12 store. The resulting context presents its key and trusts only
        // the certificate from ca.
        keyStore.load(client, KEY_STORE_PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), getTrustManagerFactory(ca).getTrustManagers(), null);
        return sslContext;
    }

    /**
     * 只信任ca证书；失败返回null，ca流复位以便调用方改用双向认证
     */
    public static SSLContext getSSLContextCrt(InputStream ca) {
        // Marks before anything reads ca, so reset can rewind to the start. This needs a stream
        // that supports mark; otherwise reset throws, the exception is ignored, and the stream
        // stays consumed.
        ca.mark(Integer.MAX_VALUE);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, getTrustManagerFactory(ca).getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            try {
                ca.reset();
            } catch (Exception ignored) {
            }
            // null signals failure; on success no reset happens and ca is left consumed.
            return null;
        }
    }

    /**
     * 报文第2字节为协议类型
     */
    public static boolean checkProtocal(byte[] data, int type) {
        // At least 5 bytes are required. The second byte is compared unsigned, so type 129 matches
        // the byte 0x81, which Java holds as -127.
        return data != null && data.length > 4 && (data[1] & 0xff) == type;
    }

    public static int byteToInt(byte byte1, byte byte2) {
        return BytesUtil.byteToInt(byte1, byte2);
    }

    /**
     * 字节转8位二进制字符串，高位在前
     */
    public static String byteToBit(byte b) {
        StringBuilder sb = new StringBuilder();
        // Walks from bit 7 down to bit 0; the mask keeps each digit 0 or 1 despite sign extension,
        // so (byte)0xA5 gives 10100101 and -1 gives 11111111.
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 0x1);
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase digits per byte, with negative bytes printed unsigned: bytes 0x0A, -1
            // give 0aff, and an empty array gives an empty string.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static int ipToInt(String ip) {
        String[] parts = ip.split("\\.");
        int result = 0;
        for (String part : parts) {
            result = (result << 8) | Integer.parseInt(part);
        }
        return result;
    }

    public static String intToIp(int ip) {
        // Each octet is shifted down and masked with 0xFF, so negative values round-trip:
        // 167838211 gives 10.1.2.3.
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * IPv6地址加1，返回 getHostAddress 格式
     */
    public static String incrementIPv6(String ip) {
        try {
            // The address is read as an unsigned number. toByteArray may return 17 bytes (with a
            // leading sign byte) or fewer than 16, so its low bytes are copied right-aligned into
            // a fixed 16-byte array.
            byte[] next = new BigInteger(1, InetAddress.getByName(ip).getAddress()).add(BigInteger.ONE).toByteArray();
            byte[] address = new byte[16];
            int len = Math.min(next.length, 16);
            // An address ending in ::ff becomes one ending in ::100. The all-ones address wraps to
            // all zeros, because the carry lands in the 17th byte, which is dropped.
            System.arraycopy(next, next.length - len, address, 16 - len, len);
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (Exception e) {
            // Input that cannot be parsed comes back unchanged.
            return ip;
        }
    }

    /**
     * 是否为域名（IPv4、IPv6地址返回false）
     */
    public static boolean checkDomain(String host) {
        return !TextUtils.isEmpty(host) && !host.contains(":") && !host.matches("[0-9.]+");
    }

    // IPv6地址统一为 getHostAddress 格式后再比较
    private static String normalizeIp(String ip) {
        // null and colon-free values pass through unchanged; a colon form is reparsed, so fd00::1
        // and fd00:0:0:0:0:0:0:1 come out as the same text.
        if (ip == null || !ip.contains(":")) {
            return ip;
        }
        try {
            return InetAddress.getByName(ip).getHostAddress();
        } catch (Exception e) {
            return ip;
        }
    }

    private static boolean sameIp(String ip1, String ip2) {
        // A null on either side means no match, so records without an address never match
        // anything.
        return ip1 != null && ip2 != null && normalizeIp(ip1).equals(normalizeIp(ip2));
    }

    public static void setDNSRecordS(DNSRecord dnsRecord) {
        // Changes the singleton's list in place. A record whose cname and address (after IPv6
        // normalising) match an existing one is skipped, so repeated answers add nothing.
        List<DNSRecord> records = ExecutionMethod.getInstance().dnsRecordList;
        for (DNSRecord record : records) {
            if (TextUtils.equals(record.getCname(), dnsRecord.getCname()) && sameIp(record.getAddress(), dnsRecord.getAddress())) {
                return;
            }
        }
        records.add(dnsRecord);
    }

    public static List<String> getDnsRecordDomainByIp(String ip) {
        List<String> domains = new ArrayList<>();
        for (DNSRecord record : ExecutionMethod.getInstance().dnsRecordList) {
            // Collects every cname recorded for the address, without duplicates and in insertion
            // order; an empty list when there is none.
            if (sameIp(record.getAddress(), ip) && !domains.contains(record.getCname())) {
                domains.add(record.getCname());
            }
        }
        return domains;
    }

    // 域名是否匹配列表（JSON数组）中的某一项：相同或为其子域名
    private static boolean matchDomain(String domain, String domains) {
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(domains)) {
            return false;
        }
        // domains is a JSON array of strings. The match ignores case and needs a dot boundary, so
        // app.corp and APP.Corp match corp, while mycorp does not.
        for (String item : JSONObject.parseArray(domains, String.class)) {
            if (domain.equalsIgnoreCase(item) || domain.toLowerCase().endsWith("." + item.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 该域名是否需要分配虚拟IP（匹配网关的 fakedomains）
     */
    public static boolean isFakeIp(String domain) {
        // Tries every saved config in order; true at the first one whose fakedomains match.
        for (NetworkInfo networkInfo : getNetworkConfigs()) {
            if (matchDomain(domain, networkInfo.getFakedomains())) {
                return true;
            }
        }
        return false;
    }

    /**
     * mode 1：按真实IP查虚拟IP；mode 2：按虚拟IP查真实IP；没有时返回空串
     */
    public static String getDNSParsePair(String ip, int mode) {
        // The first matching pair wins. Mode 1 compares real IPs and returns the fake one, mode 2
        // does the reverse, and any other mode gives the empty string, which getGwHost tests for.
        for (DNSParsePair pair : ExecutionMethod.getInstance().getDnsParsePairs()) {
            if (mode == 1 && sameIp(pair.getParseIP(), ip)) {
                return pair.getFakeIP();
            }
            if (mode == 2 && sameIp(pair.getFakeIP(), ip)) {
                return pair.getParseIP();
            }
        }
        return "";
    }

    public static DNSParsePair getDNSParsePairInfo(String ip) {
        for (DNSParsePair pair : ExecutionMethod.getInstance().getDnsParsePairs()) {
            // Looks up by real IP only; null when the address has no pair.
            if (sameIp(pair.getParseIP(), ip)) {
                return pair;
            }
        }
        return null;
    }

    /**
     * 保存解析对，并把当前虚拟IP移到该对的虚拟IP
     */
    public static void setDNSParsePair(DNSParsePair dnsParsePair) {
        // Appended with no duplicate check; a colon in the fake IP selects the IPv6 setter, and
        // anything else the IPv4 one.
        ExecutionMethod.getInstance().getDnsParsePairs().add(dnsParsePair);
        if (dnsParsePair.getFakeIP().contains(":")) {
            ExecutionMethod.getInstance().setDnsFakeIpv6S(dnsParsePair.getFakeIP());
        } else {
            ExecutionMethod.getInstance().setDnsFakeIpS(dnsParsePair.getFakeIP());
        }
    }

    private static List<String> getDnsList(NetworkInfo networkInfo, boolean ipv6) {
        // The dnses value holds inet and inet6 lists. A missing object or list gives an empty
        // list, so callers can iterate without null checks.
        Dnses dnses = JSONObject.parseObject(networkInfo.getDnses(), Dnses.class);
        List<String> list = dnses == null ? null : (ipv6 ? dnses.getInet6() : dnses.getInet());
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * 数据包源地址是否为网关下发的DNS服务器
     */
    public static boolean getDomainFlag(String ip) {
        for (NetworkInfo networkInfo : getNetworkConfigs()) {
            // Searches the IPv4 lists of every gateway and stops at the first match;
            // getDomainFlagIpv6 does the same over the inet6 lists.
            for (String dns : getDnsList(networkInfo, false)) {
                if (sameIp(dns, ip)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean getDomainFlagIpv6(String ip) {
        for (NetworkInfo networkInfo : getNetworkConfigs()) {
            for (String dns : getDnsList(networkInfo, true)) {
                if (sameIp(dns, ip)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static NetworkInfo getNetworkByDomainName(String domain) {
        // Returns the first config, in saved order, whose domains match; null when none does.
        for (NetworkInfo networkInfo : getNetworkConfigs()) {
            if (matchDomain(domain, networkInfo.getDomains())) {
                return networkInfo;
            }
        }
        return null;
    }

    /**
     * 负责该域名的网关的DNS服务器
     */
    public static String getDNSByDomainName(String domain) {
        // Precondition: the domain must match a gateway that lists at least one IPv4 DNS server,
        // because get(0) throws on an empty list; only the first server is ever returned.
        return getDnsList(getNetworkByDomainName(domain), false).get(0);
    }

    public static String getDNSByDomainNameIpv6(String domain) {
        // Same precondition, applied to the inet6 list.
        return getDnsList(getNetworkByDomainName(domain), true).get(0);
    }

    /**
     * 负责该域名的网关通道，没有时返回null
     */
    public static ChannelHandlerContext getGwHostByDomainName(String domain) {
        NetworkInfo networkInfo = getNetworkByDomainName(domain);
        if (networkInfo == null) {
            return null;
        }
        // gwChannelMap is keyed by each config's gwhost, and the stored value is cast to
        // ChannelHandlerContext.
        return (ChannelHandlerContext) ExecutionMethod.getInstance().gwChannelMap.get(networkInfo.getGwhost());
    }

    // 地址是否在 addr/prefix 网段内
    private static boolean inRoute(String ip, String route) {
        try {
            String[] parts = route.split("/");
            byte[] address = InetAddress.getByName(ip).getAddress();
            byte[] network = InetAddress.getByName(parts[0]).getAddress();
            // Byte lengths differ between the families, so an IPv4 address never falls in an IPv6
            // route, nor the reverse.
            if (address.length != network.length) {
                return false;
            }
            int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : address.length * 8;
            int shift = address.length * 8 - prefix;
            return new BigInteger(1, address).shiftRight(shift).equals(new BigInteger(1, network).shiftRight(shift));
        } catch (Exception e) {
            // Any parse failure counts as outside the route.
            return false;
        }
    }

    // 按路由查找网关通道；虚拟IP先换成真实IP，路由不匹配时按其域名查找，仍没有则用第一个网关通道
    private static ChannelHandlerContext getGwHost(String ip, boolean ipv6) {
        // A fake IP is swapped for its real IP first, so the route test sees the real address; an
        // address with no pair is kept as it is.
        String parseIP = getDNSParsePair(ip, 2);
        String realIp = parseIP.equals("") ? ip : parseIP;
        // Configs and their routes are tried in saved order; the first route that contains the
        // address picks that config's channel.
        for (NetworkInfo networkInfo : getNetworkConfigs()) {
            Routes routes = JSONObject.parseObject(networkInfo.getRoutes(), Routes.class);
            List<String> list = routes == null ? null : (ipv6 ? routes.getInet6() : routes.getInet());
            // A config with no routes for the requested family is skipped.
            if (list == null) {
                continue;
            }
            for (String route : list) {
                if (inRoute(realIp, route)) {
                    return (ChannelHandlerContext) ExecutionMethod.getInstance().gwChannelMap.get(networkInfo.getGwhost());
                }
            }
        }
        DNSParsePair pair = getDNSParsePairInfo(realIp);
        // First fallback: the gateway serving the domain that the pair was resolved from.
        ChannelHandlerContext gwctx = pair == null ? null : getGwHostByDomainName(pair.getParseDomain());
        // Second fallback: whichever channel the map yields first, so traffic still gets a channel
        // while any exists; null when no channel is registered.
        if (gwctx == null && !ExecutionMethod.getInstance().gwChannelMap.isEmpty()) {
            gwctx = (ChannelHandlerContext) ExecutionMethod.getInstance().gwChannelMap.values().iterator().next();
        }
        return gwctx;
    }

    public static ChannelHandlerContext getGwHost(String ip) {
        return getGwHost(ip, false);
    }

    public static ChannelHandlerContext getGwHostIpv6(String ip) {
        return getGwHost(ip, true);
    }

    /**
     * 更新数据中心（网关）状态并通知接入应用
     */
    public static void UpdateDataCenterStatus(String host, int status) {
        // Every data center with that ip is updated, not only the first one.
        for (DataCenter dataCenter : ExecutionMethod.getInstance().dataCenters) {
            if (TextUtils.equals(dataCenter.getIp(), host)) {
                dataCenter.setStatus(status);
            }
        }
        // The message is sent even when no data center matched; dataHandler comes from setContext,
        // which must already have run.
        dataHandler.sendMessage(getMessage(Constants.RltCode.REFRESH_CENTER_STATUS, "\u5237\u65b0\u4e2d\u5fc3\u8fde\u63a5\u72b6\u6001"));
    }
}
