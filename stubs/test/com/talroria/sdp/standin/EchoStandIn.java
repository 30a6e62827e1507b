/*
 * Stand-in for a host in the network behind a gateway (which is this machine): a TCP and a UDP echo
 * target on 127.0.0.1, each sending back what it received.
 */
package com.talroria.sdp.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoStandIn implements AutoCloseable {

    private final ServerSocket tcp;
    private final DatagramSocket udp;

    public EchoStandIn() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(0, 50, local);
        udp = new DatagramSocket(0, local);
        daemon(this::serveTcp);
        daemon(this::serveUdp);
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "echo");
        thread.setDaemon(true);
        thread.start();
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                daemon(() -> {
                    try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                        in.transferTo(out);
                    } catch (Exception ignored) {
                        // the peer went away
                    }
                });
            } catch (Exception e) {
                // closed
            }
        }
    }

    private void serveUdp() {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(buf, packet.getLength(), packet.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }
    }

    @Override
    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
