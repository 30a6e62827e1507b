package com.talroria.sdp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.talroria.sdp.constants.Constants;
import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.thread.SocksServerThread;
import com.talroria.sdp.vo.UserInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ProxyUtils {
    private static String defHost = "127.0.0.1";
    private static int defPort = Constants.SOCKET_PORT;
    private static Proxy proxy = null;
    private static SocksServerThread socksServerThread = null;
    private static boolean serverStarted = false;
    private static final int MAX_PORT_ATTEMPTS = 100; // 最大尝试次数
    private static int availablePort = 0;
    private static Context pcontext;
    private static PowerManager.WakeLock mWakeLock;
    private static Timer timer;
    /**
     * Probes by binding a ServerSocket and closing it at once. Another process can still take the
     * port before the SOCKS server binds it.
     */
    private static boolean isPortAvailable(int port) {
        try {
            ServerSocket serverSocket = new ServerSocket(port);
            serverSocket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Steps upward from startPort by a random 1–10 after each busy probe. For example, if the
     * start port is busy and the step is 4, start+4 is tried next. With 100 probes the search
     * reaches at most 990 ports above the start, then throws a RuntimeException that escapes
     * getProxy.
     */
    private static int findAvailablePort(int startPort) {
        int port = startPort;
        for (int i = 0; i < MAX_PORT_ATTEMPTS; i++) {
            if (isPortAvailable(port)) {
                return port;
            }
            port += generateRandomNumber();
        }

        throw new RuntimeException("Unable to find available port after " + MAX_PORT_ATTEMPTS + " attempts");
    }

    /**
     * When SOCKS mode is off, no thread starts and serverStarted stays false, yet getProxy still
     * caches and returns the proxy object.
     */
    private static void startSocksServerThread(Context context,int port) {
        if (ExecutionMethod.getInstance().isSocks() && socksServerThread == null) {
            LogUtils.d("AIS-SDP", "Starting SocksServerThread...");
            serverStarted = true;
            socksServerThread = new SocksServerThread(context,port);
            socksServerThread.start();
            try {
                // The 500 ms pause gives the new thread time to bind before the caller uses the
                // proxy. An interrupt here is rethrown unchecked.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * After the first successful call, the early return skips the timer and wake-lock setup, so
     * those are only set up by the call that creates the proxy. pcontext is still updated on every
     * call.
     */
    public static synchronized Proxy getProxy(Context context) {
        pcontext = context;
        if (proxy != null) {
            return proxy;
        }

        if (!serverStarted) {
            // 查找可用的端口
            availablePort = findAvailablePort(defPort);

            proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(defHost,availablePort));

            // 启动 SocksServerThread
            startSocksServerThread(context,availablePort);
        }
        // The watchdog is scheduled only if a controller context exists at this moment and no
        // timer is running. It first fires after 6000 ms and then repeats every 6000 ms.
        if (ControllerThread.controllerHandler != null && ControllerThread.controllerHandler.ctx != null && timer == null) {
            timer = new Timer();
            timer.schedule(new RCTimerTask(), 6000, 6000);
        }
        // acquireWakeLock reads pcontext, so pcontext must be assigned above before this call.
        acquireWakeLock();
        return proxy;
    }
    public static int getProxyPort() {
        return availablePort;
    }
    public static void cleanProxy() {
        // LOGIN_OUT is set first so that a watchdog tick running at the same time does not start a
        // new reconnect. Afterwards getProxy searches for a port and starts a server again.
        ExecutionMethod.getInstance().LOGIN_OUT=true;
        proxy = null;
        if (socksServerThread != null) {
            socksServerThread.interrupt();
            socksServerThread = null;
        }

        serverStarted = false;
        if (ControllerThread.controllerHandler != null && ControllerThread.controllerHandler.ctx != null) {
            ControllerThread.controllerHandler.ctx.close();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        releaseWakeLock();
    }
    private static int generateRandomNumber() {
        Random random = new Random();
        // Returns a value from 1 to 10 inclusive, because nextInt(10) yields 0..9.
        return random.nextInt(10) + 1;
    }

    @SuppressLint("InvalidWakeLockTag")
    private static void acquireWakeLock() {
        // A new lock is made only when none is held, so repeated getProxy calls never stack
        // acquisitions and one release in releaseWakeLock balances them.
        if (null == mWakeLock || !mWakeLock.isHeld()) {
            PowerManager pm = (PowerManager) pcontext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "");
            if (null != mWakeLock) {
                mWakeLock.acquire();
            }
        }
    }

    private static void releaseWakeLock() {
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * On each tick, if the user has not logged out and the controller handler or its context is
     * missing, posts VPN_CONNECT_RESET with the current VPN state and reruns refreshAuth. Timer
     * runs its tasks on one thread, so a slow refresh delays later ticks.
     */
    private static class RCTimerTask extends TimerTask {
        @Override
        public void run() {

            LogUtils.d("AIS-SDP", "服务监听");
            if (!ExecutionMethod.getInstance().LOGIN_OUT && (ControllerThread.controllerHandler == null || ControllerThread.controllerHandler.ctx == null)) {
                CommonUtils.appHandler.sendMessage(CommonUtils.getMessage(Constants.RltCode.VPN_CONNECT_RESET,"重新连接中...连接状态："+CommonUtils.vpnInUse()));
                LogUtils.d("AIS-SDP", "SDP重连中……");
                String host = ExecutionMethod.getInstance().getKnockHost();
                String port = ExecutionMethod.getInstance().getKnockPort();
                UserInfo userInfo = CommonUtils.getUserInfo();
                UdpV2Auth.refreshAuth(host,Integer.parseInt(port), userInfo);
            }
        }
    }
}
