/*
 * Decodes a gateway reply packet and acts on it by protocol number. getData drops the 4-byte
 * header and parses the rest as CommonResult JSON. An online notice is answered through
 * GateWayInterface on the same channel. An address-config reply stores its virtual address and
 * releases the waiting latch.
 */
package com.talroria.sdp.util;

import android.text.TextUtils;

import com.talroria.sdp.api.GateWayInterface;
import com.talroria.sdp.constants.ProtocolConstants;
import com.talroria.sdp.method.ExecutionMethod;
import com.talroria.sdp.vo.CommonResult;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.CountDownLatch;

/**
 * @Description 网关数据解析
 */
public class GwDataAnalysis {
    private static GwDataAnalysis gwDataAnalysis;
    private String Tag = GwDataAnalysis.class.getSimpleName();
    /**
     * Created on the first call and reused afterwards.
     */
    public static GwDataAnalysis getInstance() {
        if (gwDataAnalysis == null) {
            gwDataAnalysis = new GwDataAnalysis();
        }
        return gwDataAnalysis;
    }

    public void getData(int protocol, byte[] bytes, ChannelHandlerContext ctx, CountDownLatch countDownLatch) {
        // bytes must be at least 4 long, the header size written by DataManagement.getHead; a
        // shorter array makes the size negative and throws.
        byte[] bodyBytes = new byte[bytes.length - 4];
        System.arraycopy(bytes, 4, bodyBytes, 0, bodyBytes.length);
        String str = new String(bodyBytes);

        LogUtils.d("AIS-SDP", "网关返回数据包内容：" + str);
        // A header-only packet returns here, before the switch, so the latch is not counted down
        // for it.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        CommonResult commonResult = JSONObject.parseObject(str, CommonResult.class);
        switch (protocol) {
            case ProtocolConstants.AUTH_ONLINE://收到网关发来的地址信息
                GateWayInterface.getInstance().address(ctx);
                break;
            case ProtocolConstants.ADDRESS_CONFIG://收到网关发来虚拟IP
                JSONObject jsonObject = JSONObject.parseObject(commonResult.getContent());
                if (jsonObject != null) {
                    // The list is replaced, not appended to, so it holds only the latest vaddr.
                    ExecutionMethod.getInstance().vaddrList.clear();
                    ExecutionMethod.getInstance().vaddrList.add(jsonObject.getString("vaddr"));
                }
                // Counted down even when content did not parse to an object, so a thread waiting
                // on the latch is released either way.
                countDownLatch.countDown();
                break;
            default:
                break;
        }
    }
}
