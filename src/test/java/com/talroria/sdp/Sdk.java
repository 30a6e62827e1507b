/*
 * Gives each test a fresh SDK session and a record of what the SDK posts to the app. start resets
 * the static state an earlier test left in ExecutionMethod, SDPConstants, DataAnalysis,
 * ControllerThread, UdpClientUtils and SDPService. It then hands in the application Context and
 * registers lambdas on the four listeners, which append every message to posted. await idles the
 * main looper, where those listeners run, and polls posted for a code. start must run before any
 * SDK call in a test, and clearing posted between calls makes later waits ignore earlier messages.
 */
package com.talroria.sdp;

import android.os.Looper;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.constants.SDPConstants;
import com.talroria.sdp.listener.DataCenterStatusListener;
import com.talroria.sdp.listener.MessageData;
import com.talroria.sdp.listener.PushMessageData;
import com.talroria.sdp.listener.TabMessageData;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.thread.ControllerThread;
import com.talroria.sdp.util.CommonUtils;
import com.talroria.sdp.util.DataAnalysis;
import com.talroria.sdp.util.UdpClientUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part in tests: hands the SDK its Context, listens on its four handlers and waits for
 * the messages it posts (idling the main looper, where they are delivered).
 */
public final class Sdk {

    /** One message the SDK posted: which handler, its code and its object. */
    public static final class Posted {
        /**
         * Label of the listener that received the message: app, tab, push or data, as set in
         * start.
         */
        public final String handler;
        public final int what;
        public final Object obj;

        Posted(String handler, int what, Object obj) {
            this.handler = handler;
            this.what = what;
            this.obj = obj;
        }

        @Override
        public String toString() {
            return handler + " " + what + " " + obj;
        }
    }

    /**
     * Written from the listener lambdas and read or cleared by await and by tests; a
     * CopyOnWriteArrayList lets await iterate while a listener adds, without a
     * ConcurrentModificationException.
     */
    public final List<Posted> posted = new CopyOnWriteArrayList<>();

    /** Starts the app's side afresh: clears what an earlier test left in the SDK's shared state. */
    public static Sdk start() throws Exception {
        // closeSdp runs only when a Context is already set, so the first start in a JVM skips it.
        if (CommonUtils.context != null) {
            UdpV2Auth.closeSdp();
        }
        // The singleton field is private, so it is cleared through reflection; the static field
        // takes null as both target and value.
        Field instance = ExecutionMethod.class.getDeclaredField("executionMethod");
        instance.setAccessible(true);
        instance.set(null, null);
        SDPConstants.serverCtxMap.clear();
        SDPConstants.isRunning = false;
        DataAnalysis.gatewaySuccess.clear();
        DataAnalysis.dataAnalysis = null;
        ControllerThread.controllerHandler = null;
        ControllerThread.socket = null;
        UdpClientUtils.knockTime = null;
        // SDPService's timers are static and outlive its session: stop them, with a fresh reconnect task
        // (a cancelled TimerTask can't be scheduled again).
        for (String name : new String[]{"resetTimer", "logTime"}) {
            Field timer = SDPService.class.getDeclaredField(name);
            timer.setAccessible(true);
            if (timer.get(null) != null) {
                ((Timer) timer.get(null)).cancel();
                timer.set(null, null);
            }
        }
        Field resetTask = SDPService.class.getDeclaredField("resetTask");
        resetTask.setAccessible(true);
        // The new task is built from the current task's own class through its no-argument
        // constructor, so it has the same type without naming it; this needs resetTask to be
        // non-null already.
        Constructor<?> task = resetTask.get(null).getClass().getDeclaredConstructor();
        task.setAccessible(true);
        resetTask.set(null, task.newInstance());

        // The Context goes to both CommonUtils and the ExecutionMethod instance before any
        // listener is registered.
        new CommonUtils().setContext(RuntimeEnvironment.getApplication());
        ExecutionMethod.getInstance().setContext(RuntimeEnvironment.getApplication());
        Sdk sdk = new Sdk();
        MessageData.setAppListener(m -> sdk.posted.add(new Posted("app", m.what, m.obj)));
        TabMessageData.setAppListener(m -> sdk.posted.add(new Posted("tab", m.what, m.obj)));
        PushMessageData.setAppListener(m -> sdk.posted.add(new Posted("push", m.what, m.obj)));
        DataCenterStatusListener.setAppListener(m -> sdk.posted.add(new Posted("data", m.what, m.obj)));
        return sdk;
    }

    /** Waits up to the given seconds for a message with that code, delivering messages meanwhile. */
    public Posted await(int what, int seconds) throws InterruptedException {
        // For example, 30 seconds gives a deadline 30000 ms ahead; the long multiplier keeps the
        // product in long arithmetic.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            // Listeners run on the main looper, so without idling it posted would not grow while
            // this thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the first match in posting order, which can be a message posted before await
            // was called unless posted was cleared.
            for (Posted p : posted) {
                if (p.what == what) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        // The failure lists everything posted, so it shows which codes did arrive; fail throws, so
        // the return after it is never reached.
        fail("no message " + what + " within " + seconds + " s; got " + posted);
        return null;
    }
}
