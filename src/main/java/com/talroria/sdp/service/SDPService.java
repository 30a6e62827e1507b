/*
 * Runs an Android VpnService that builds a tun interface from the route, DNS, address and app
 * lists held by ExecutionMethod, then reads packets from it in a blocking loop. onStartCommand
 * takes the device's first DNS server and starts two threads: a worker that configures and
 * establishes the interface, protects the tunnel sockets, starts ServerThread and stays in
 * dataProcessing, and a second that posts a foreground notification. dataProcessing passes TCP
 * packets through DataPackageUtils and writes them back into the interface, and sends other
 * packets to a gateway channel behind a DataManagement header. The interface, streams, socket,
 * timers and wake lock are static and shared across threads and restarts; closeVpn tears them down
 * and clears the configuration lists.
 */
package com.talroria.sdp.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.talroria.sdp.api.ControllerInterfaceV2;
import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.thread.GatewayThread;
import com.talroria.sdp.thread.ServerThread;
import com.talroria.sdp.thread.UdpParseDNSThread;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataManagement;
import com.talroria.sdp.util.DataPackageUtils;
import com.talroria.sdp.util.LogUtils;
import com.talroria.sdp.vo.Dnses;
import com.talroria.sdp.vo.Routes;
import com.talroria.sdp.vo.UserInfo;
import com.talroria.sdp.vo.VAddr;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state is static so that the static closeVpn and later starts can reach the interface,
 * socket, threads and timers left by an earlier session.
 */
public class SDPService extends VpnService {
    private final String TAG = "AIS-SDP";
    private int totalSecond = 0;
    private static boolean isVibrate = false;
    /**
     * The established tun descriptor. A null value means no interface is up; a new start closes
     * any previous one before building another.
     */
    private static ParcelFileDescriptor mInterface;
    /**
     * Opened by dataProcessing over the interface descriptor each session; public, so code outside
     * this class can reach them.
     */
    public static FileInputStream vpnInput = null;
    public static FileOutputStream vpnOutput = null;
    /**
     * Holds the most recently started worker. dataProcessing compares the current thread with it
     * to tell whether a newer start has replaced the reader.
     */
    private static Thread sdpThread = null;
    /**
     * Created only when null, so one ServerThread is reused across restarts until closeVpn
     * interrupts and clears it.
     */
    static ServerThread serverThread = null;
    private static Thread notificationThread = null;
    private NotificationCompat.Builder builder1;
    private static NotificationManager notificationManager = null;
    /**
     * Bound to local port 1112 and protected, then handed to each UdpParseDNSThread for DNS
     * queries that do not go through a gateway.
     */
    public static DatagramSocket udpSocket = null;
    /**
     * DNS server for those queries, replaced on each start by the active network's first DNS
     * server when one is found.
     */
    public String dnsStr = "8.8.8.8";

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, " onCreate() ");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (null == intent) {
            return START_NOT_STICKY;
        }

        // Read by dataProcessing to decide whether to schedule the reconnect timer; resetTask
        // clears it on its first run.
        SDPConstants.isStartReconnectThread = true;

        // 获取网卡地址
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        List<InetAddress> dnsServers = null;
        // getActiveNetwork() needs API 23; below that, or with no active network, dnsStr keeps its
        // initial value.
        if (Build.VERSION.SDK_INT >= 23) {
            LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
            if (linkProperties != null) {
                dnsServers = linkProperties.getDnsServers();
            }
        }
        if (dnsServers != null && dnsServers.size() > 0) {
            if (dnsServers.get(0).toString().indexOf("/") != -1) {
                dnsStr = dnsServers.get(0).toString().substring(1);
            } else {
                dnsStr = dnsServers.get(0).toString();
            }
            LogUtils.d(TAG, "获取的物理网卡地址:" + dnsStr);
        } else {
            LogUtils.d(TAG, "获取物理网卡地址失败");
        }

        // The worker tears down the previous interface and socket, builds a new configuration,
        // establishes it, and then stays inside dataProcessing until the read loop ends.
        sdpThread = new Thread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
            public void run() {
                try {

                    // mInterface is static, so an interface from a previous start would otherwise
                    // remain open beside the new one.
                    if (mInterface != null) {
                        mInterface.close();
                        mInterface = null;
                    }
                    if (udpSocket != null) {
                        udpSocket.close();
                    }

                    String mSessionName = "sdp";
                    Builder builder = new Builder();

                    List<String> routeList = ExecutionMethod.getInstance().routeList;
                    if (routeList != null && routeList.size() > 0) {
                        for (String routesStr : routeList) {
                            Routes routes = JSONObject.parseObject(routesStr, Routes.class);
                            List<String> routesList = routes.getInet();
                            if (routesList != null && routesList.size() > 0) {
                                for (String inet : routesList) {
                                    LogUtils.d(TAG, "创建ipv4路由：" + inet);
                                    String[] route = inet.split("/");
                                    builder.addRoute(route[0], Integer.valueOf(route[1]));

                                }

                            }
                            // IPv6 routes use the same "address/prefix" form, for example
                            // "fd00::/8" becomes addRoute("fd00::", 8).
                            List<String> routes6List = routes.getInet6();
                            if (routes6List != null && routes6List.size() > 0) {
                                for (String inet6 : routes6List) {
                                    LogUtils.d(TAG, "创建ipv6路由：" + inet6);
                                    String[] route = inet6.split("/");
                                    builder.addRoute(route[0], Integer.valueOf(route[1]));
                                }
                            }
                        }
                    }

                    // DNS entries are parsed the same way, into Dnses objects with separate IPv4
                    // and IPv6 lists.
                    List<String> dnsList = ExecutionMethod.getInstance().dnsList;
                    if (dnsList != null && dnsList.size() > 0) {
                        for (String dnsesStr : dnsList) {
                            Dnses dnses = JSONObject.parseObject(dnsesStr, Dnses.class);
                            List<String> dnsesList = dnses.getInet();
                            if (dnsesList != null && dnsesList.size() > 0) {
                                for (String inet : dnsesList) {
                                    LogUtils.d(TAG, "创建ipv4 DNS：" + inet);
                                    // The two listed IPv4 addresses are logged but never added as
                                    // tunnel DNS servers; IPv6 entries are added without any
                                    // filter.
                                    if (!inet.equals("114.114.114.114") && !inet.equals("8.8.8.8")) {
                                        builder.addDnsServer(inet);
                                    }
                                }
                            }
                            List<String> dnses6List = dnses.getInet6();
                            if (dnses6List != null && dnses6List.size() > 0) {
                                for (String inet6 : dnses6List) {
                                    LogUtils.d(TAG, "创建ipv6 DNS：" + inet6);
                                    builder.addDnsServer(inet6);
                                }
                            }
                        }
                    }

                    // Empty strings are skipped. Every other entry must have an inet field in
                    // "address/prefix" form, or the split or parse throws into the catch below.
                    List<String> vAddrList = ExecutionMethod.getInstance().vaddrList;
                    if (vAddrList != null && vAddrList.size() > 0) {
                        for (String vAddrStr : vAddrList) {
                            if (TextUtils.isEmpty(vAddrStr)) {
                                continue;
                            }
                            VAddr addr = JSONObject.parseObject(vAddrStr, VAddr.class);
                            String[] vaddr = addr.getInet().split("/");
                            LogUtils.d(TAG, "创建ipv4虚拟地址：" + vaddr[0] + "/" + Integer.valueOf(vaddr[1]));
                            builder.addAddress(vaddr[0], Integer.valueOf(vaddr[1]));
                        }
                    }

                    // This is a second pass over the same vaddrList that reads inet6 from each
                    // entry. Entries with no IPv6 part are skipped, so an address may be
                    // IPv4-only.
                    List<String> vAddr6List = ExecutionMethod.getInstance().vaddrList;
                    if (vAddr6List != null && vAddr6List.size() > 0) {
                        for (String vAddr6Str : vAddr6List) {
                            if (TextUtils.isEmpty(vAddr6Str)) {
                                continue;
                            }
                            VAddr addr = JSONObject.parseObject(vAddr6Str, VAddr.class);
                            if (TextUtils.isEmpty(addr.getInet6())) {
                                continue;
                            }
                            String[] vaddr = addr.getInet6().split("/");
                            LogUtils.d(TAG, "创建ipv6虚拟地址：" + vaddr[0] + "/" + Integer.valueOf(vaddr[1]));
                            builder.addAddress(vaddr[0], Integer.valueOf(vaddr[1]));
                        }
                    }

                    //系统内部保护udp的socket
                    udpSocket = new DatagramSocket(1112);
                    // protect sends this socket's traffic over the underlying network, so DNS
                    // queries forwarded by UdpParseDNSThread do not come back into the tunnel.
                    protect(udpSocket);

                    // Blocking mode makes vpnInput.read wait for a packet instead of returning
                    // empty. The read loop in dataProcessing depends on this.
                    builder.setBlocking(true);

                    // The controller and gateway sockets carry the tunnel itself, so they must
                    // bypass it as well.
                    protect(ControllerThread.socket);
                    if (ExecutionMethod.getInstance().sockets != null && ExecutionMethod.getInstance().sockets.size() > 0) {
                        // With exactly one gateway, GatewayThread.socket is used. With several,
                        // only sockets whose channel is open and connected are protected. The send
                        // buffer is 32 MiB, which is 33,554,432 bytes.
                        if (ExecutionMethod.getInstance().sockets.size() == 1) {
                            GatewayThread.socket.setSendBufferSize(32 * 1024 * 1024);
                            protect(GatewayThread.socket);
                        } else {
                            for (Socket socket : ExecutionMethod.getInstance().sockets) {
                                LogUtils.d(TAG, "protect---:" + socket.getChannel() + "socket:" + socket);
                                if (socket.getChannel().isConnected() && socket.getChannel().isOpen() && socket.isConnected()) {
                                    socket.setSendBufferSize(32 * 1024 * 1024);
                                    protect(socket);
                                }
                            }
                        }

                    } else {
                        // With no gateway sockets, setup stops before establish, and the app
                        // receives DISCONNECT with the reason.
                        LogUtils.e(TAG, "创建虚拟网卡失败，网关信息为空");
                        CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.DISCONNECT, "创建虚拟网卡失败，网关信息为空"));
                        return;
                    }

                    //添加允许访问vpn网卡的app
                    if (ExecutionMethod.getInstance().allowedAppPackageNames.size() > 0) {
                        LogUtils.d(TAG, "allowedAppPackageNames--:" + JSONObject.toJSONString(ExecutionMethod.getInstance().allowedAppPackageNames));
                        for (String allowedAppPackageName : ExecutionMethod.getInstance().allowedAppPackageNames) {
                            builder.addAllowedApplication(allowedAppPackageName);
                        }
                    }
                    if (ExecutionMethod.getInstance().disAllowedAppPackageNames.size() > 0) {
                        LogUtils.d(TAG, "disAllowedAppPackageNames--:" + JSONObject.toJSONString(ExecutionMethod.getInstance().disAllowedAppPackageNames));
                        for (String disAllowedAppPackageName : ExecutionMethod.getInstance().disAllowedAppPackageNames) {
                            builder.addDisallowedApplication(disAllowedAppPackageName);
                        }
                    }

                    // establish returns null when the app has not been prepared for VPN use. The
                    // loop makes up to five more attempts, six in all. A null that remains makes
                    // dataProcessing fail at getFileDescriptor.
                    mInterface = builder.setSession(mSessionName).setMtu(1500).establish();
                    for (int i = 0; i <= 4; i++) {
                        if (mInterface == null) {
                            mInterface = builder.setSession(mSessionName).setMtu(1500).establish();
                        } else {
                            break;
                        }
                    }

                    // Set before the read loop starts; closeVpn clears it.
                    SDPConstants.isOpen = true;

                    // Started only if no ServerThread exists yet; closeVpn nulls it so that the
                    // next session creates a fresh one.
                    if (serverThread == null) {
                        serverThread = new ServerThread(getApplicationContext());
                        serverThread.start();
                    }
                    // The "connect" broadcast goes out before dataProcessing, because that call
                    // does not return until the read loop ends.
                    Intent in = new Intent("connect");
                    sendBroadcast(in);
                    dataProcessing();

                } catch (Exception e) {
                    // dataProcessing catches its own exceptions, so this block mainly handles
                    // failures during setup and establish.
                    e.printStackTrace();
                    closeVpn();
                    LogUtils.e(TAG, "创建虚拟网卡失败" + e.getMessage());
                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.DISCONNECT, "创建虚拟网卡失败：" + e.getMessage()));
                }
            }
        });
        sdpThread.start();

        // On API 26 and above, creates a channel with IMPORTANCE_NONE and promotes the service to
        // the foreground with notification id 1. On API 29 and above, the service type is taken
        // from the manifest. Below API 26, nothing is posted.
        notificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                isVibrate = true;
                totalSecond = 0;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    LogUtils.d(TAG, "version > 8.0 start notification 1");
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                    String CHANNEL_ONE_ID = "SDP";
                    String CHANNEL_ONE_NAME = "SDP";
                    NotificationChannel mChannel = null;
                    mChannel = new NotificationChannel(CHANNEL_ONE_ID,
                            CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);

                    notificationManager.createNotificationChannel(mChannel);
                    android.app.Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ONE_ID).build();
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        startForeground(
                                1
                                , notification
                                , ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                    } else {
                        startForeground(1, notification);
                    }
                }
            }
        });
        notificationThread.start();
        return START_NOT_STICKY;

    }

    /**
     * Rebuilt by createTask each session, because java.util.Timer refuses to schedule a TimerTask
     * that was already scheduled or cancelled.
     */
    static TimerTask timerTask = null;

    /**
     * Only builds the task; dataProcessing schedules it on a fresh timer.
     */
    public static void createTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {

                // Runs once, one second after the interface is in use. It tells the app the VPN is
                // up, clears LOGIN_OUT and asks the data handler to refresh the controller status.
                LogUtils.e("AIS-SDP", "创建VPN成功");
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.CREATE_VPN_SUCCESS, "创建VPN成功"));
                ExecutionMethod.getInstance().LOGIN_OUT = false;
                CommonUtils.dataHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.REFRESH_CENTER_STATUS, "刷新中心连接状态"));

            }
        };

    }

    /**
     * Runs every 60 s. The byte delta is divided by 1024 and then by 60, giving KB per second
     * averaged over the minute. For example, 6,144,000 bytes becomes 6000 KB, which is 100 KB/s.
     * Integer division truncates, and the rates are sent upload first.
     */
    TimerTask logTask = new TimerTask() {
        @Override
        public void run() {
            long speedRx = ((SDPConstants.totalDownRateBytes - SDPConstants.lastTotalDownRateBytes) / 1024) / 60;//下载速度，字节转换为KB
            long speedTx = ((SDPConstants.totalUpRateBytes - SDPConstants.lastTotalUpRateBytes) / 1024) / 60;
            ControllerInterfaceV2.getInstance().sendLog(Long.toString(speedTx), Long.toString(speedRx));
            SDPConstants.lastTotalDownRateBytes = SDPConstants.totalDownRateBytes;
            SDPConstants.lastTotalUpRateBytes = SDPConstants.totalUpRateBytes;
        }
    };

    /**
     * Runs every 10 s, and its first run clears isStartReconnectThread. When the VPN is not in use
     * and the user has not logged out, it posts VPN_CONNECT_RESET and re-authenticates with the
     * knock host and port. The port must be a decimal integer string.
     */
    static TimerTask resetTask = new TimerTask() {
        @Override
        public void run() {
            SDPConstants.isStartReconnectThread = false;
            LogUtils.e("AIS-SDP", "CommonUtils.vpnInUse()--:" + CommonUtils.vpnInUse());
            LogUtils.e("AIS-SDP", "ExecutionMethod.getInstance().LOGIN_OUT--:" + ExecutionMethod.getInstance().LOGIN_OUT);
            if (!CommonUtils.vpnInUse()) {
                if (!ExecutionMethod.getInstance().LOGIN_OUT) {
                    CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.VPN_CONNECT_RESET, "重新连接中...连接状态：" + CommonUtils.vpnInUse()));
                    LogUtils.d("AIS-SDP", "SDP重连中……");

                    String host = ExecutionMethod.getInstance().getKnockHost();
                    String port = ExecutionMethod.getInstance().getKnockPort();
                    UserInfo userInfo = CommonUtils.getUserInfo();
                    UdpV2Auth.refreshAuth(host, Integer.parseInt(port), userInfo);
                }
            }
        }
    };


    /**
     * Each timer is created only when null. closeVpn resets only timer, so the log and reset
     * timers keep running across sessions once created.
     */
    private static Timer logTime = null;
    private static Timer timer = null;
    private static Timer resetTimer = null;

    /**
     * Runs on the worker thread. It returns 1 when the loop ends because isRunning became false,
     * and 0 after an exception; the caller here ignores the result.
     */
    private int dataProcessing() {

        // The first report comes after one minute, and then one report comes each minute.
        if (logTime == null) {
            logTime = new Timer();
            logTime.schedule(logTask, 60000, 60000);
        }
        ExecutionMethod.getInstance().LOGIN_OUT = false;
        if (SDPConstants.isStartReconnectThread) {
            if (resetTimer == null) {
                resetTimer = new Timer();
                resetTimer.schedule(resetTask, 10000, 10000);
            }
        }

        // A partial wake lock keeps the CPU running while the screen is off, so packets keep being
        // read.
        acquireWakeLock();

        try {

            // If establish returned null, this line throws, and the catch below handles it.
            FileDescriptor FD = mInterface.getFileDescriptor();
            // 等待虚拟网卡可用
            while (true) {
                // Loops without sleeping until the descriptor is valid and CommonUtils.vpnInUse
                // reports true. Only then are the success notice and the streams set up.
                if (FD.valid()) {
                    if (CommonUtils.vpnInUse()) {
                        break;
                    }
                }
            }

            // closeVpn nulls timer, so each session schedules exactly one success notice.
            if (timer == null) {
                timer = new Timer();
                createTask();
                timer.schedule(timerTask, 1000);
            }

            vpnInput = new FileInputStream(FD);
            vpnOutput = new FileOutputStream(FD);


            // 2048 bytes holds one packet at the 1500 MTU set above, and each read returns one
            // packet.
            byte[] buff = new byte[2048];
            while (true) {
                // The read blocks, so a false isRunning is noticed only after the next packet
                // arrives or the read fails.
                if (SDPConstants.isRunning) {

                    int length = vpnInput.read(buff);

                    if (length > 0) {

                        //ipv4
                        int version = (buff[0] & 0xFF) >> 4;
                        // The high nibble of the first byte is the IP version. For example, 0x45
                        // gives 4.
                        if (version == 4) {

                            // Byte 9 of the IPv4 header is the protocol number, and 6 is TCP.
                            int ip_protocol = buff[9] & 0xff;

                            if (ip_protocol == 0x06) {//tcp

                                //改变tcp端口，映射到local地址
                                DataPackageUtils.chanageTcp(Constants.PORT, buff);
                                // The modified TCP packet goes back into the interface rather than
                                // to a gateway, so TCP never reaches gwctx in this loop.
                                vpnOutput.write(buff, 0, length);

                            } else {//other
                                // Only non-TCP packets count toward the upload total that logTask
                                // reports.
                                SDPConstants.totalUpRateBytes += length;
                                //查看udp报文的端口
                                int ip_hdrlen = (buff[0] & 0x0F) * 4;

                                // IHL is the low nibble times 4, so 0x45 gives 20 bytes. The
                                // destination port is then bytes 22 and 23, read big-endian. Every
                                // non-TCP protocol is read this way.
                                int dport = ((buff[ip_hdrlen + 2] & 0x00FF) << 8) | (buff[ip_hdrlen + 3] & 0x00FF);
                                ChannelHandlerContext gwctx = null;
                                if (dport == 53) {
                                    // The question name follows the IP header, the 8-byte UDP
                                    // header and the 12-byte DNS header; with a 20-byte IP header
                                    // it starts at byte 40.
                                    String strDomain = readDomainName(buff, ip_hdrlen + 8 + 12, length);
                                    if (TextUtils.isEmpty(strDomain)) {
                                        // continue returns to the next read, so an unparsable
                                        // query is dropped.
                                        continue;
                                    }

                                    LogUtils.d(TAG, "ipv4 domainName:" + strDomain);


                                    // A domain handled by a gateway has its packet rewritten with
                                    // that gateway's DNS, and the packet is then sent on gwctx
                                    // below.
                                    gwctx = CommonUtils.getGwHostByDomainName(strDomain);

                                    if (gwctx != null) {
                                        String dns = CommonUtils.getDNSByDomainName(strDomain);
                                        DataPackageUtils.chanageUdp(buff, dns);
                                    } else {

                                        // totlen comes from bytes 2 and 3 and must cover both
                                        // headers and fit within the bytes read. For example,
                                        // totlen 60 with a 20-byte header gives DNS payload bytes
                                        // 28 to 59.
                                        int totlen = ((buff[2] & 0x00FF) << 8) | (buff[3] & 0x00FF);
                                        if (totlen < ip_hdrlen + 8 || totlen > length) {
                                            continue;
                                        }
                                        byte[] sendDNSbyte = Arrays.copyOfRange(buff, ip_hdrlen + 8, totlen);
                                        byte[] transactionId = Arrays.copyOfRange(sendDNSbyte, 0, 2);
                                        //头部 ipv4+udp
                                        byte[] headUdp = Arrays.copyOfRange(buff, 0, ip_hdrlen + 8);
                                        // The two-byte transaction ID, as hex, keys the saved IP
                                        // and UDP header used to rebuild the reply. Two queries
                                        // with the same ID overwrite each other's entry.
                                        String transactionIdstr = CommonUtils.bytesToHex(transactionId);
                                        //将内容存储到集合中
                                        SDPConstants.dnsHeaderMap.put(transactionIdstr, headUdp);
                                        //将包下达的域名解析线程中
                                        UdpParseDNSThread parseDNSThread = new UdpParseDNSThread(udpSocket, sendDNSbyte, dnsStr);

                                        // Each such query gets its own thread that sends it to
                                        // dnsStr. gwctx stays null, so nothing is sent to a
                                        // gateway.
                                        parseDNSThread.start();
                                    }


                                } else {
                                    // Bytes 16 to 19 are the IPv4 destination address, which
                                    // selects the gateway channel.
                                    InetAddress oldipdaddrstr = InetAddress.getByAddress(new byte[]{buff[16], buff[17], buff[18], buff[19]});
                                    LogUtils.d(TAG, "not 53 oldipdaddrstr--:" + oldipdaddrstr.getHostAddress());

                                    gwctx = CommonUtils.getGwHost(oldipdaddrstr.getHostAddress());

                                    // With no gateway for that address, the first entry that
                                    // gwChannelMap's iteration returns is used.
                                    if (gwctx == null) {
                                        Set<Map.Entry<String, Object>> set = ExecutionMethod.getInstance().gwChannelMap.entrySet();
                                        Map.Entry<String, Object> entry = set.iterator().next();
                                        String key = entry.getKey();
                                        gwctx = (ChannelHandlerContext) ExecutionMethod.getInstance().gwChannelMap.get(key);
                                    }


                                }


                                if (gwctx != null) {
                                    // The frame is the DataManagement header followed by the
                                    // packet bytes. It is copied into a Netty buffer and written
                                    // and flushed on the chosen gateway channel.
                                    byte[] head = DataManagement.getHead(0, 0, 0, ProtocolConstants.IP_DATAFLOW, buff.length);
                                    ByteBuffer byteBuffer = ByteBuffer.allocate(head.length + length);
                                    byteBuffer.put(head);
                                    byteBuffer.put(buff, 0, length);
                                    //内容
                                    byte[] requestByte1 = Arrays.copyOfRange(byteBuffer.array(), 0, 4 + buff.length);
                                    byteBuffer.flip();
                                    //写入通道
                                    ByteBuf m = Unpooled.buffer(requestByte1.length);
                                    m.writeBytes(requestByte1);
                                    gwctx.writeAndFlush(m);
                                }

                            }

                        }
                        //ipv6
                        if (version == 6) {

                            // Byte 6 is the IPv6 next-header field. The header length is taken as
                            // the fixed 40 bytes, so the destination port sits at bytes 42 and 43.
                            int ip_protocol = buff[6] & 0xff;
                            if (ip_protocol == 0x06) {//tcp

                                //改变tcp端口，映射到local地址
                                DataPackageUtils.chanageTcpIpv6(Constants.PORT, buff);
                                vpnOutput.write(buff, 0, length);

                            } else {//other
                                SDPConstants.totalUpRateBytes += length;
                                //查看udp报文的端口
                                int ip_hdrlen = 40;
                                int dport = ((buff[ip_hdrlen + 2] & 0x00FF) << 8) | (buff[ip_hdrlen + 3] & 0x00FF);
                                ChannelHandlerContext gwctx = null;
                                if (dport == 53) {
                                    // Here the question name starts at 40 + 8 + 12 = 60.
                                    String strDomain = readDomainName(buff, ip_hdrlen + 8 + 12, length);
                                    if (TextUtils.isEmpty(strDomain)) {
                                        continue;
                                    }
                                    // Only gateway domains are handled. Other IPv6 queries leave
                                    // gwctx null and are neither rewritten nor forwarded.
                                    gwctx = CommonUtils.getGwHostByDomainName(strDomain);
                                    if (gwctx != null) {
                                        String dns = CommonUtils.getDNSByDomainNameIpv6(strDomain);

                                        DataPackageUtils.chanageUdpIpv6(buff, dns);
                                    }
                                } else {
                                    // Bytes 24 to 39 are the IPv6 destination address.
                                    InetAddress oldipdaddrstr = InetAddress.getByAddress(new byte[]{buff[24], buff[25], buff[26], buff[27], buff[28], buff[29], buff[30], buff[31], buff[32], buff[33], buff[34], buff[35], buff[36], buff[37], buff[38], buff[39]});
                                    LogUtils.d(TAG, "ipv6---oldipdaddrstr-----:" + oldipdaddrstr.getHostAddress());
                                    gwctx = CommonUtils.getGwHostIpv6(oldipdaddrstr.getHostAddress());
                                    if (gwctx == null) {
                                        Set<Map.Entry<String, Object>> set = ExecutionMethod.getInstance().gwChannelMap.entrySet();
                                        Map.Entry<String, Object> entry = set.iterator().next();
                                        String key = entry.getKey();
                                        gwctx = (ChannelHandlerContext) ExecutionMethod.getInstance().gwChannelMap.get(key);
                                    }
                                    LogUtils.d(TAG, "gwctx:" + gwctx.channel());
                                }
                                if (gwctx != null) {
                                    byte[] head = DataManagement.getHead(0, 0, 0, ProtocolConstants.IP_DATAFLOW, buff.length);
                                    ByteBuffer byteBuffer = ByteBuffer.allocate(head.length + length);
                                    byteBuffer.put(head);
                                    byteBuffer.put(buff, 0, length);
                                    //内容
                                    byte[] requestByte1 = Arrays.copyOfRange(byteBuffer.array(), 0, 4 + buff.length);
                                    byteBuffer.flip();
                                    //写入通道
                                    ByteBuf m = Unpooled.buffer(requestByte1.length);
                                    m.writeBytes(requestByte1);
                                    gwctx.writeAndFlush(m);
                                    LogUtils.d(TAG, "ipv6--发送通道--：" + gwctx.channel());
                                }

                            }

                        }
                    }
                    // Every packet, used or not, leads back to the next read; the loop breaks only
                    // when isRunning is false.
                    continue;
                }
                break;
            }

            // Normal exit: the worker reference is cleared and the session is closed.
            if (sdpThread != null) {
                sdpThread.interrupt();
                sdpThread = null;
            }
            closeVpn();
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
            // A reader that a later start replaced leaves that start's session alone.
            if (Thread.currentThread() == sdpThread) {
                closeVpn();
            }
            LogUtils.e(TAG, "读取虚拟网卡种数据异常：" + e.getMessage());
            return 0;
        }
    }


    /**
     * Walks DNS labels, each a length byte followed by that many bytes. For example, 3 a p i 4 t e
     * s t 0 gives "api.test". It returns null when a label runs past end, no zero byte ends the
     * name before end, or the name is empty.
     */
    private static String readDomainName(byte[] buff, int offset, int end) {
        StringBuffer domainName = new StringBuffer("");
        int pos = offset;
        while (pos < end && buff[pos] != 0) {
            int len = buff[pos] & 0xFF;
            if (pos + 1 + len > end) {
                return null;
            }
            domainName.append(new String(buff, pos + 1, len) + ".");
            pos += len + 1;
        }
        // pos at or beyond end means no terminating zero byte was found inside the bytes read.
        if (pos >= end || domainName.length() == 0) {
            return null;
        }
        // Drops the trailing dot that the last label left.
        return domainName.substring(0, domainName.length() - 1);
    }

    /**
     * Called from onDestroy, from setup failures and when the read loop ends. Everything sits in
     * one try, so an exception at one step skips all the steps after it. Clearing the lists means
     * the next start needs freshly supplied configuration.
     */
    public static void closeVpn() {
        LogUtils.e("AIS-SDP", "调用了service里closeVpn方法");
        try {
            if (mInterface != null) {
                mInterface.close();
                mInterface = null;
            }

            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            if (notificationThread != null) {
                isVibrate = false;
                notificationThread.interrupt();
                notificationThread = null;
            }

            if (udpSocket != null) {
                udpSocket.close();
            }

            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }

            if (serverThread != null) {
                serverThread.interrupt();
                serverThread = null;
            }

            // Lets the next dataProcessing create a new timer for the one-time success notice.
            timer = null;
            // A read loop still running sees this after its next packet and exits.
            SDPConstants.isRunning = false;
            SDPConstants.isOpen = false;
            ExecutionMethod.getInstance().vaddrList.clear();
            ExecutionMethod.getInstance().routeList.clear();
            ExecutionMethod.getInstance().dnsList.clear();
            releaseWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("AIS-SDP", "关闭vpn异常：" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeVpn();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private static PowerManager.WakeLock mWakeLock;

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        if (null == mWakeLock || !mWakeLock.isHeld()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ON_AFTER_RELEASE), "");
            if (null != mWakeLock) {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Nulling the lock makes the next acquireWakeLock create a fresh one.
     */
    private static void releaseWakeLock() {
        // 释放设备电源锁
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Formats seconds as hours, minutes and seconds. For example, 3725 gives 1, 2 and 5, which is
     * "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
     */
    private String getStringTime(int cnt) {
        int hour = cnt / 3600;
        int min = cnt % 3600 / 60;
        int second = cnt % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
    }
}
