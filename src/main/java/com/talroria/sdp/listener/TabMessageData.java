/*
 * Lazily created Handler singleton that relays messages: send posts a Message carrying what and
 * obj, and handleMessage forwards it to the static listener or logs an error when none is set.
 */
package com.talroria.sdp.listener;

import android.os.Handler;
import android.os.Message;

import com.talroria.sdp.util.LogUtils;

/**
 * 单例模式
 * 消息处理
 */
public class TabMessageData extends Handler {
    /**
     * Static, so setting it affects every caller of this class; the last assignment wins.
     */
    private static HandlerListener appListener;
    private String Tag = TabMessageData.class.getSimpleName();

    private TabMessageData() {
        LogUtils.d(Tag, "TabMessageData创建");
    }

    /**
     * 在使用的时候才会进行初始化
     */
    private static class Holder {
        /**
         * The JVM initialises Holder only on the first getInstance call, so the instance is
         * created once, at that moment.
         */
        private static final TabMessageData HANDLER = new TabMessageData();

    }


    public static TabMessageData getInstance() {
        return Holder.HANDLER;
    }


    public interface HandlerListener {
        void handleMessage(Message message);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (getAppListener() != null) {
            getAppListener().handleMessage(msg);
        } else {
            LogUtils.e(Tag, "请传入appListener对象");
        }
    }

    public static HandlerListener getAppListener() {
        return appListener;
    }

    public static void setAppListener(HandlerListener appListener) {
        TabMessageData.appListener = appListener;
    }

    public static void send(int what, Object object, TabMessageData tabMessageData) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;
        tabMessageData.sendMessage(message);
    }

}
