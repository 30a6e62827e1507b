/*
 * Handler singleton whose handleMessage forwards each delivered message to one static listener the
 * app supplies; send builds a pooled Message from what and obj and queues it on the given
 * instance.
 */
package com.talroria.sdp.listener;

import android.os.Handler;
import android.os.Message;

import com.talroria.sdp.util.LogUtils;

/**
 * sdp sdk回调方法
 * 单例模式
 * 消息处理
 */
public class UserMessageData extends Handler {
    /**
     * Shared by all users of the class; when null, handleMessage only logs an error.
     */
    private static HandlerListener appListener;
    private String Tag = UserMessageData.class.getSimpleName();

    /**
     * 在使用的时候才会进行初始化
     */
    private static class Holder {
        /**
         * Created when getInstance is first called, bound to that thread's Looper.
         */
        private static final UserMessageData HANDLER = new UserMessageData();

    }

    public static UserMessageData getInstance() {
        return Holder.HANDLER;
    }


    private UserMessageData() {
        LogUtils.d(Tag, "UserMessageDate创建");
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
        UserMessageData.appListener = appListener;
    }

    public static void send(int what, Object object, UserMessageData userMessageDate) {
        Message message = Message.obtain();
        message.what = what;
        // Both values go into the message unchanged; the listener decides how to read what and
        // obj.
        message.obj = object;
        userMessageDate.sendMessage(message);
    }

}
