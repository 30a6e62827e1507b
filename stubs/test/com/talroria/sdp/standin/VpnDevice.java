// Stand-in for the Android VPN device, which Robolectric lacks: VpnService.Builder.establish()
// returns a descriptor on a Unix-domain socket instead of a tun; the test holds the other end.
// The interface's addresses, routes and DNS servers are recorded for tests; protect() succeeds; the
// tun shows up as a TRANSPORT_VPN network in ShadowConnectivityManager while the descriptor is open.
//
// Apply: @Config(shadows = {VpnDevice.Builder.class, VpnDevice.Service.class, VpnDevice.Descriptor.class})
// and call VpnDevice.reset() in @Before.
//
// The device side (as the kernel would use the tun): exchange() writes one IP packet into the tun and
// returns the next one the service writes back (a reader thread splits them by IP length). connect()
// does the kernel's part of the service's TCP loop-back (NAT to the relay on 52762): it writes the app's
// SYN, checks the service's rewrite (addressed to the relay, checksums right, or the kernel would drop
// it), writes the relay's SYN-ACK and checks it comes back as from the app's destination, then opens the
// real connection from 127.0.0.1:P (P the app's source port) to 127.0.0.1:52762. udp() sends an app's
// datagram and returns the answer packet.
//
// Caveat: a Unix stream socket keeps no packet boundaries. A real tun read() returns exactly one packet;
// here two packets written before the service reads can come out of one read(): exchange() writes one
// packet and waits for the answer.
package com.talroria.sdp.standin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class VpnDevice {

    /** netId of the stand-in's VPN network in ShadowConnectivityManager. */
    private static final int VPN_NET_ID = 1000;

    private static final List<String> ADDRESSES = new CopyOnWriteArrayList<>();
    private static final List<String> ROUTES = new CopyOnWriteArrayList<>();
    private static final List<String> DNS_SERVERS = new CopyOnWriteArrayList<>();
    /** Open descriptors handed out by establish(), with the socket channel whose fd each one holds. */
    private static final Map<ParcelFileDescriptor, SocketChannel> TUNS = new ConcurrentHashMap<>();
    private static volatile SocketChannel deviceEnd;
    /** Packets the service wrote into the tun, not yet taken; and whether the tun was closed. */
    private static final BlockingQueue<byte[]> WRITTEN = new LinkedBlockingQueue<>();
    private static volatile boolean closed;
    /** The local relay's port, which the service's TCP loop-back addresses. */
    public static final int RELAY_PORT = 52762;

    private VpnDevice() {
    }

    /** The device side of the last establish(): what the test writes here the service reads, and back. */
    public static SocketChannel deviceEnd() {
        return deviceEnd;
    }

    /** "address/prefix" as passed to Builder.addAddress(String, int). */
    public static List<String> addresses() {
        return ADDRESSES;
    }

    /** "address/prefix" as passed to Builder.addRoute(String, int). */
    public static List<String> routes() {
        return ROUTES;
    }

    /** As passed to Builder.addDnsServer(String). */
    public static List<String> dnsServers() {
        return DNS_SERVERS;
    }

    /** The device's physical network settings: the active network's DNS server, as a device has one. */
    public static void setActiveNetworkDns(String dnsServer) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName(dnsServer));
        ShadowConnectivityManager shadow = Shadow.extract(cm);
        shadow.setLinkProperties(cm.getActiveNetwork(), linkProperties);
    }

    /** Clears everything above, closes open stand-in descriptors and takes the VPN network down. */
    public static void reset() {
        for (ParcelFileDescriptor pfd : TUNS.keySet()) {
            try {
                pfd.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        TUNS.clear();
        SocketChannel device = deviceEnd;
        deviceEnd = null;
        if (device != null) {
            try {
                device.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        ADDRESSES.clear();
        ROUTES.clear();
        DNS_SERVERS.clear();
        WRITTEN.clear();
        vpnNetwork(false);
    }

    /** The interface's IPv4 address (the first one added). */
    public static String address() {
        return ADDRESSES.stream().filter(a -> a.contains(".")).findFirst().orElseThrow().split("/")[0];
    }

    /** Writes one IP packet into the tun and returns the next packet the service writes (null after ms). */
    public static byte[] exchange(byte[] packet, long ms) throws IOException, InterruptedException {
        deviceEnd.write(ByteBuffer.wrap(packet));
        return WRITTEN.poll(ms, TimeUnit.MILLISECONDS);
    }

    /** An app's UDP datagram from the interface's address and port sport; the answer that came back, or null. */
    public static Wire.Ip udp(int sport, String dstIp, int dstPort, byte[] payload) throws IOException, InterruptedException {
        byte[] answer = exchange(Wire.ipv4(17, address(), sport, dstIp, dstPort, 0, payload), 5000);
        return answer == null ? null : new Wire.Ip(answer);
    }

    /** Waits until the service closed the tun (the device end read end-of-stream). */
    public static boolean awaitClosed(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!closed && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return closed;
    }

    /** An app's TCP connection to dstIp:dstPort through the tun (see the top of this file). */
    public static Socket connect(String dstIp, int dstPort) throws IOException, InterruptedException {
        String vaddr = address();
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress("127.0.0.1", 0));
        int port = socket.getLocalPort();
        expect(exchange(Wire.ipv4(6, vaddr, port, dstIp, dstPort, 0x02, new byte[0]), 5000),
                dstIp + ":" + port + " -> " + vaddr + ":" + RELAY_PORT);
        expect(exchange(Wire.ipv4(6, vaddr, RELAY_PORT, dstIp, port, 0x12, new byte[0]), 5000),
                dstIp + ":" + dstPort + " -> " + vaddr + ":" + port);
        socket.connect(new InetSocketAddress("127.0.0.1", RELAY_PORT), 5000);
        return socket;
    }

    private static void expect(byte[] packet, String addressed) throws IOException {
        Wire.Ip ip = packet == null ? null : new Wire.Ip(packet);
        if (ip == null || ip.protocol != 6 || !ip.checksumsOk || !addressed.equals(ip.toString())) {
            throw new IOException("the kernel drops " + ip + (ip == null ? "" : " (checksums ok: " + ip.checksumsOk + ")")
                    + ", expected " + addressed);
        }
    }

    /** Splits what the service writes into the tun into IP packets (by the IPv4/IPv6 length fields). */
    private static void readPackets(SocketChannel device) {
        try {
            DataInputStream in = new DataInputStream(Channels.newInputStream(device));
            byte[] head = new byte[8];
            while (true) {
                in.readFully(head);
                int length = (head[0] & 0xf0) == 0x60 ? 40 + ((head[4] & 0xff) << 8 | (head[5] & 0xff))
                        : ((head[2] & 0xff) << 8 | (head[3] & 0xff));
                byte[] packet = Arrays.copyOf(head, length);
                in.readFully(packet, 8, length - 8);
                WRITTEN.add(packet);
            }
        } catch (IOException e) {
            closed = device == deviceEnd;
        }
    }

    /** Adds or removes the TRANSPORT_VPN network that CommonUtils.vpnInUse() looks for. */
    private static void vpnNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = Shadow.extract(cm);
        Network network = ShadowNetwork.newInstance(VPN_NET_ID);
        if (up) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            ((ShadowNetworkCapabilities) Shadow.extract(capabilities))
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            shadow.setNetworkCapabilities(network, capabilities);
        } else {
            shadow.removeNetwork(network);
            shadow.setNetworkCapabilities(network, null);
        }
    }

    /**
     * Android's String overloads call InetAddress.parseNumericAddress, which only Android's java.net has.
     * Accepts numeric literals only, as Android does (and so never asks DNS).
     */
    private static InetAddress numeric(String address) throws IOException {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        return InetAddress.getByName(address);
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject
        private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            real.addAddress(numeric(address), prefixLength);
            ADDRESSES.add(address + "/" + prefixLength);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            real.addRoute(numeric(address), prefixLength);
            ROUTES.add(address + "/" + prefixLength);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            real.addDnsServer(numeric(address));
            DNS_SERVERS.add(address);
            return real;
        }

        /** A connected Unix-domain socket pair: the service gets one end's fd, the test the other end. */
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Hands out a descriptor on every call, with no check that the service was prepared;
            // Android's establish() returns null when the app is not prepared or its permission
            // was revoked.
            Path dir = Files.createTempDirectory("vpn-device");
            Path path = dir.resolve("tun");
            SocketChannel tun;
            SocketChannel device;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                device = SocketChannel.open(UnixDomainSocketAddress.of(path));
                tun = server.accept();
            } finally {
                Files.deleteIfExists(path);
                Files.deleteIfExists(dir);
            }
            Field fd = tun.getClass().getDeclaredField("fd"); // sun.nio.ch.SocketChannelImpl
            fd.setAccessible(true);
            ParcelFileDescriptor pfd = new ParcelFileDescriptor((FileDescriptor) fd.get(tun));
            TUNS.put(pfd, tun);
            deviceEnd = device;
            closed = false;
            Thread reader = new Thread(() -> readPackets(device), "vpn-device");
            reader.setDaemon(true);
            reader.start();
            vpnNetwork(true);
            return pfd;
        }
    }

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        /** protect(Socket) is ShadowVpnService's (true, also for null). */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            // Ignores the socket and returns true every time, null included; Android's
            // VpnService.protect(DatagramSocket) returns false when the socket cannot be
            // protected.
            return true;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        @RealObject
        private ParcelFileDescriptor real;

        /**
         * For a stand-in tun: shut the socket down and close it, so the device end sees end-of-stream and a
         * read blocked on the descriptor returns -1, then the normal close and take the VPN down. Under
         * Robolectric the normal close only marks the FileDescriptor invalid and leaves the fd open, so the
         * channel's close is the one that frees it. One close at a time: the service may close the descriptor
         * from two threads at once, and the normal close marks the fd (which the channel shares) invalid.
         */
        @Implementation
        @Override
        protected void close() throws IOException {
            synchronized (TUNS) {
                SocketChannel tun = TUNS.remove(real);
                if (tun != null) {
                    try {
                        tun.shutdownInput();
                        tun.shutdownOutput();
                    } catch (IOException ignored) {
                        // the device end may be gone already
                    }
                    tun.close();
                }
                super.close();
                if (tun != null && TUNS.isEmpty()) {
                    vpnNetwork(false);
                }
            }
        }
    }
}
