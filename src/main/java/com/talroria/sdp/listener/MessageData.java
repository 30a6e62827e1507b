/*
 * Singleton Handler that hands each message to a single static HandlerListener; sendShow installs
 * a listener and posts a message in one call, while send posts to any given instance.
 */
package com.talroria.sdp.listener;

import android.os.Handler;
import android.os.Message;

import com.talroria.sdp.util.LogUtils;

/**
 * 单例模式
 * 消息处理
 */
public class MessageData extends Handler {
    /**
     * One listener for the whole class; setAppListener replaces it, and a null listener means
     * messages are only logged.
     */
    private static HandlerListener appListener;
    private String Tag = MessageData.class.getSimpleName();

    public interface HandlerListener {
        void handleMessage(Message message);
    }

    private MessageData() {
        LogUtils.d(Tag, "MessageData创建");
    }

    /**
     * 在使用的时候才会进行初始化
     */
    private static class Holder {
        /**
         * Created on first use, on the thread that first calls getInstance, whose Looper then runs
         * handleMessage.
         */
        private static final MessageData HANDLER = new MessageData();
    }

    public static MessageData getInstance() {
        return Holder.HANDLER;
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
        MessageData.appListener = appListener;
    }

    public static void send(int what, Object object, MessageData messageData) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;
        messageData.sendMessage(message);
    }

    public static void sendShow(int what, Object object, HandlerListener appListener) {
        // The listener is read when the message is handled, not when it is sent, so another
        // setAppListener call before delivery redirects it.
        MessageData handler = getInstance();
        setAppListener(appListener);
        send(what, object, handler);
        handler.removeCallbacks(null);
    }
}
