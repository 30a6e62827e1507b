/*
 * Handler singleton for push callbacks: messages posted through send are delivered on the
 * handler's Looper thread and passed to the static listener, if one was set.
 */
package com.talroria.sdp.listener;

import android.os.Handler;
import android.os.Message;

import com.talroria.sdp.util.LogUtils;

/**
 * 消息推送回调
 */
public class PushMessageData extends Handler {
    /**
     * Holds the current push listener for all callers; each setAppListener call replaces the
     * previous one.
     */
    private static HandlerListener appListener;
    private String Tag = PushMessageData.class.getSimpleName();

    private PushMessageData() {
        LogUtils.d(Tag, "PushMessageData创建");
    }

    /**
     * 在使用的时候才会进行初始化
     */
    private static class Holder {
        /**
         * Instantiated the first time getInstance runs; the no-argument Handler constructor needs
         * a Looper on that thread.
         */
        private static final PushMessageData HANDLER = new PushMessageData();
    }

    public static PushMessageData getInstance() {
        return Holder.HANDLER;
    }


    public interface HandlerListener {
        void handleMessage(Message msg);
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

    public static void setAppListener(HandlerListener pushAppListener) {
        PushMessageData.appListener = pushAppListener;
    }

    public static void send(int what, Object object, PushMessageData pushMessageData) {
        // Message.obtain takes a Message from the global pool instead of allocating a new one.
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;
        pushMessageData.sendMessage(message);
    }


}
