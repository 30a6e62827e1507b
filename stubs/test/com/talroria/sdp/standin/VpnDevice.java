// Stand-in for the Android VPN device, which Robolectric lacks: VpnService.Builder.establish()
// returns a descriptor on a Unix-domain socket instead of a tun; the test holds the other end.
// The interface's addresses, routes, DNS servers and protected sockets are recorded for tests, and the
// tun shows up as a TRANSPORT_VPN network in ShadowConnectivityManager while the descriptor is open.
//
// Apply: @Config(shadows = {VpnDevice.Builder.class, VpnDevice.Service.class, VpnDevice.Descriptor.class})
// and call VpnDevice.reset() in @Before.
//
// Caveat: a Unix stream socket keeps no packet boundaries. A real tun read() returns exactly one packet;
// here two packets written before the service reads can come out of one read().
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

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnDevice {

    /** netId of the stand-in's VPN network in ShadowConnectivityManager. */
    private static final int VPN_NET_ID = 1000;

    private static final List<String> ADDRESSES = new CopyOnWriteArrayList<>();
    private static final List<String> ROUTES = new CopyOnWriteArrayList<>();
    private static final List<String> DNS_SERVERS = new CopyOnWriteArrayList<>();
    private static final List<DatagramSocket> PROTECTED = new CopyOnWriteArrayList<>();
    /** Open descriptors handed out by establish(), with the socket channel whose fd each one holds. */
    private static final Map<ParcelFileDescriptor, SocketChannel> TUNS = new ConcurrentHashMap<>();
    private static volatile SocketChannel deviceEnd;

    private VpnDevice() {
    }

    /** The device side of the last establish(): what the test writes here the service reads, and back. */
    public static SocketChannel deviceEnd() {
        return deviceEnd;
    }

    /** Waits for establish() (the service calls it on its own thread); null after the timeout. */
    public static SocketChannel awaitDeviceEnd(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (deviceEnd == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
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

    /** Sockets passed to VpnService.protect(DatagramSocket). */
    public static List<DatagramSocket> protectedDatagramSockets() {
        return PROTECTED;
    }

    /** Clears everything above, closes open stand-in descriptors and takes the VPN network down. */
    /** The device's physical network settings: the active network's DNS server, as a device has one. */
    public static void setActiveNetworkDns(String dnsServer) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName(dnsServer));
        ShadowConnectivityManager shadow = Shadow.extract(cm);
        shadow.setLinkProperties(cm.getActiveNetwork(), linkProperties);
    }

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
        PROTECTED.clear();
        vpnNetwork(false);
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
            vpnNetwork(true);
            return pfd;
        }
    }

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        /** protect(Socket) is ShadowVpnService's (true, also for null). */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            PROTECTED.add(socket);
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
         * channel's close is the one that frees it.
         */
        @Implementation
        @Override
        protected void close() throws IOException {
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
