/*
 * Exposes the java.net.Socket behind Netty's NIO channel through the protected javaChannel(), so
 * callers can act on the raw socket.
 */
package com.talroria.sdp.util;

import java.net.Socket;

import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * 可取出底层Socket的通道（用于 VpnService.protect）
 */
public class MyNioSocketChannel extends NioSocketChannel {

    public Socket getSocket() {
        return javaChannel().socket();
    }
}
