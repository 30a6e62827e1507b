/*
 * Keeps at most one dynamically registered receiver for a VPN control action and closes the SDP
 * session when a broadcast's "action" extra equals "stop". Any other value is ignored. The static
 * registered flag makes both register and unregister safe to call repeatedly.
 */
package com.talroria.sdp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.talroria.sdp.api.UdpV2Auth;

public class ReceiverUtils {
    private static boolean registered = false;
    private static VpnControlReceiver receiver;

    private static class VpnControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取广播中的控制命令
            String action = intent.getStringExtra("action");

            // 执行相应的操作
            if ("stop".equals(action)) {
                // 停止 VPN 服务
                stopVpnService(context);
            }
        }
    }


    /**
     * On API 33 and later the receiver is registered as not exported, so only this app's
     * broadcasts reach it. Older versions register it without that flag.
     */
    public static void registerVpnControlReceiver(Context context) {
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter("com.example.ACTION_START_VPN");

            // 创建广播接收器
            receiver = new VpnControlReceiver();

            // 注册广播接收器：Android 13 起只收本应用的广播
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
        }
        // Set outside the if, but it is only ever true here, so a repeat call leaves the existing
        // receiver in place.
        registered =true;

    }

    public static void unregisterVpnControlReceiver(Context context) {
        // Guarded by the flag because Android throws IllegalArgumentException when unregistering a
        // receiver that is not registered. The context should be the same one used to register.
        if(registered){
            // 取消注册广播接收器
            context.unregisterReceiver(receiver);
            receiver = null;
            registered = false;
        }
    }

    // 停止 VPN 服务的方法
    private static void stopVpnService(Context context) {
        LogUtils.e("AIS-SDP", "广播通知，关闭VPN");
        UdpV2Auth.closeSdp();
    }
}
