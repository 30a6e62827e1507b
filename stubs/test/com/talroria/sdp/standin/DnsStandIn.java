/*
 * Stand-in for a DNS server (the device's network's resolver, or one behind a gateway), which can't
 * be had here: UDP on a 127.x address, answering A queries from its name table. An answer is built
 * from the query (id, question); a name not in the table gets NXDOMAIN. A name mapped to another
 * name is an alias: its CNAME records come before the A record, names compressed as servers do.
 */
package com.talroria.sdp.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds a UDP socket in the constructor and answers each datagram on a daemon thread until close()
 * shuts the socket. answer() reads the single question, looks up its lower-cased name in names,
 * follows alias entries until it reaches a dotted address, and builds a reply whose names point
 * back into the question.
 */
public class DnsStandIn implements AutoCloseable {

    /** Name (lower case) to IPv4 address, or to the name it is an alias of. */
    public final Map<String, String> names = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    public DnsStandIn(String address, int port) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getByName(address));
        Thread thread = new Thread(this::serve, "dns-" + address + ":" + port());
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] answer = answer(Arrays.copyOf(buf, packet.getLength()));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The question copied back, with the answer for a known name (type A only): its CNAME records, then an A record. */
    private byte[] answer(byte[] query) throws Exception {
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (query[at] != 0) {
            name.append(name.length() > 0 ? "." : "").append(new String(query, at + 1, query[at]));
            at += query[at] + 1;
        }
        int type = ((query[at + 1] & 0xff) << 8) | (query[at + 2] & 0xff);
        int questionEnd = at + 5;
        String ip = names.get(name.toString().toLowerCase());
        System.out.println("[dns] " + name + " type " + type + " -> " + ip);
        boolean a = ip != null && type == 1;
        ByteBuffer out = ByteBuffer.allocate(512);
        out.put(query, 0, 2).putShort((short) (0x8080 | (query[2] & 0x01) << 8 | (ip == null ? 3 : 0)))
                .putShort((short) 1).putShort((short) 0).putInt(0).put(query, 12, questionEnd - 12);
        // where the question's name and each shorter suffix of it start, for the names that follow
        Map<String, Integer> written = new HashMap<>();
        String[] labels = name.toString().toLowerCase().split("\\.");
        for (int k = 0, from = 12; k < labels.length; from += labels[k].length() + 1, k++) {
            written.put(String.join(".", Arrays.copyOfRange(labels, k, labels.length)), from);
        }
        int owner = 12;
        int count = 0;
        // Alias records are written only for type A queries. A real DNS server also returns an
        // alias's CNAME records when another type, such as AAAA, is asked for; here that case gets
        // an empty answer.
        for (; a && !ip.matches("[0-9.]+"); ip = names.get(ip), count++) {
            out.putShort((short) (0xc000 | owner)).putShort((short) 5).putShort((short) 1).putInt(60).putShort((short) 0);
            owner = out.position();
            putName(out, ip, written);
            out.putShort(owner - 2, (short) (out.position() - owner));
        }
        if (a) {
            out.putShort((short) (0xc000 | owner)).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
                    .put(InetAddress.getByName(ip).getAddress());
            out.putShort(6, (short) (count + 1));
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    /** Writes a name as its labels up to the longest suffix already in the message, then a pointer to that. */
    private static void putName(ByteBuffer out, String name, Map<String, Integer> written) {
        String[] labels = name.split("\\.");
        for (int k = 0; k < labels.length; k++) {
            String suffix = String.join(".", Arrays.copyOfRange(labels, k, labels.length));
            if (written.containsKey(suffix)) {
                out.putShort((short) (0xc000 | written.get(suffix)));
                return;
            }
            written.put(suffix, out.position());
            out.put((byte) labels[k].length()).put(labels[k].getBytes());
        }
        out.put((byte) 0);
    }

    /** A resolver's A query for name (recursion desired), with the given id. */
    public static byte[] query(int id, String name) {
        ByteBuffer out = ByteBuffer.allocate(18 + name.length());
        out.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            out.put((byte) label.length()).put(label.getBytes());
        }
        return out.put((byte) 0).putShort((short) 1).putShort((short) 1).array();
    }

    /** The address of the last answer record of a DNS answer (an A record ends it), or null without answers. */
    public static String lastAddress(byte[] answer) {
        if (answer[7] == 0) {
            return null;
        }
        int n = answer.length;
        return (answer[n - 4] & 0xff) + "." + (answer[n - 3] & 0xff) + "." + (answer[n - 2] & 0xff) + "." + (answer[n - 1] & 0xff);
    }

    @Override
    public void close() {
        socket.close();
    }
}
