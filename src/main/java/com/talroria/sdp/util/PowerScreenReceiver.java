/*
 * Handles screen broadcasts: screen off is only logged, and on screen on, if no VPN is in use, the
 * SDP session is closed and authentication is refreshed against the knock host and port held by
 * ExecutionMethod, using the stored user info.
 */
package com.talroria.sdp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.vo.UserInfo;

public class PowerScreenReceiver extends BroadcastReceiver {
    private static final String TAG = "PowerScreenReceiver";
    public static boolean flag = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            //获取到屏幕被锁屏广播
            LogUtils.d(TAG, "receive screen off");
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            LogUtils.d(TAG, "receive screen on");
            //获取到屏幕被打开广播，VPN未在使用时关闭SDP后重新认证
            if (!CommonUtils.vpnInUse()) {
                UdpV2Auth.closeSdp();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits 1.5 s after closeSdp before refreshing. An interrupt only
                            // prints the trace, and the refresh still goes ahead.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        UserInfo userInfo=CommonUtils.getUserInfo();
                        String host = ExecutionMethod.getInstance().getKnockHost();
                        String port = ExecutionMethod.getInstance().getKnockPort();
                        // A knock port that is null or not numeric makes Integer.parseInt throw,
                        // which ends this thread without a refresh.
                        UdpV2Auth.refreshAuth(host,Integer.parseInt(port), userInfo);
                    }
                }).start();

            }
        }

    }
}
