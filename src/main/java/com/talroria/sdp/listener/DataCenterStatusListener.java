/*
 * Lazily created Handler singleton that relays every message it processes to one static
 * HandlerListener supplied by the app; send wraps a what code and an object in a pooled Message
 * and posts it to the given instance.
 */
package com.talroria.sdp.listener;

import android.os.Handler;
import android.os.Message;

import com.talroria.sdp.util.LogUtils;

/**
 * 状态监听
 */
public class DataCenterStatusListener extends Handler {
    /**
     * Static and shared: whichever listener is set when the message is delivered receives it, and
     * with none set the message is only logged.
     */
    private static HandlerListener appListener;
    private String Tag = DataCenterStatusListener.class.getSimpleName();

    public interface HandlerListener {
        void handleMessage(Message message);
    }

    private DataCenterStatusListener() {
        LogUtils.d(Tag, "DataCenterStatusListener创建");
    }

    /**
     * 在使用的时候才会进行初始化
     */
    private static class Holder {
        /**
         * Built on the first getInstance call; Handler's no-argument constructor binds it to that
         * thread's Looper.
         */
        private static final DataCenterStatusListener HANDLER = new DataCenterStatusListener();
    }

    public static DataCenterStatusListener getInstance() {
        return Holder.HANDLER;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (getAppListener() != null) {
            getAppListener().handleMessage(msg);
        } else {
            LogUtils.e(Tag, "请传入dataCenterStatusListener对象");
        }
    }

    public static HandlerListener getAppListener() {
        return appListener;
    }

    public static void setAppListener(HandlerListener datanAppListener) {
        DataCenterStatusListener.appListener = datanAppListener;
    }

    public static void send(int what, Object object, DataCenterStatusListener dataCenterStatusListener) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;
        dataCenterStatusListener.sendMessage(message);
    }
}
