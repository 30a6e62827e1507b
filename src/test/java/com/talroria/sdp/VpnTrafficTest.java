/*
 * Runs SDPService after a login on the VpnDevice shadows and checks what crosses the interface.
 * TCP is relayed to an echo server through the gateway, and DNS is split between the gateway's
 * resolver and the device network's resolver. Other UDP goes through the gateway, and the
 * service's start, restart, failure and close are checked too. startVpn logs alice in, starts the
 * service the way GatewayHandlers does and waits for 1017. Tests then drive traffic through
 * VpnDevice and read the requests the gateway recorded. setUp also binds a DnsStandIn on port 53
 * for the device network, and tearDown closes the SDK before that server and the StandIns.
 */
package com.talroria.sdp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.talroria.sdp.api.UdpV2Auth;
import com.talroria.sdp.handler.GatewayHandlers;
import com.talroria.sdp.service.SDPService;
import com.talroria.sdp.standin.DnsStandIn;
import com.talroria.sdp.standin.StandIns;
import com.talroria.sdp.standin.VpnDevice;
import com.talroria.sdp.standin.Wire;
import com.talroria.sdp.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SDPService after a login, on the stand-in VPN device: TCP through the local relay and the gateway,
 * DNS through the gateway or the device's DNS server, other UDP through the gateway, and its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnDevice.Builder.class, VpnDevice.Service.class, VpnDevice.Descriptor.class})
public class VpnTrafficTest {

    private StandIns standIns;
    private DnsStandIn deviceDns;
    private Sdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = Sdk.start();
        // VpnDevice keeps static state, so it is reset before each test, as Sdk.start does for the
        // SDK.
        VpnDevice.reset();
        standIns = new StandIns(0);
        standIns.accounts.add("alice", "alice-pw");
        // the device network's DNS server (UdpParseDNSThread asks port 53), on another loopback address if taken
        String resolver = "127.0.0.1";
        try {
            deviceDns = new DnsStandIn(resolver, 53);
        } catch (BindException e) {
            resolver = "127.0.53.53";
            deviceDns = new DnsStandIn(resolver, 53);
        }
        // The address that actually got bound is what the service sees as the active network's
        // DNS.
        VpnDevice.setActiveNetworkDns(resolver);
    }

    @After
    public void tearDown() {
        UdpV2Auth.closeSdp();
        deviceDns.close();
        standIns.close();
    }

    /** The service started as GatewayHandlers.onActivityResult does it, then run as Android would. */
    private void startService() {
        // Passing RESULT_OK with a null Intent is expected to start SDPService, whose Intent
        // getNextStartedService then returns.
        new GatewayHandlers(null).onActivityResult(0, Activity.RESULT_OK, null);
        // Robolectric does not run a started service by itself, so create and startCommand with
        // start id 1 are called by hand.
        Robolectric.buildService(SDPService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void startVpn() throws Exception {
        UdpV2Auth.verifyV2("127.0.0.1", standIns.knock.port(), "alice", "alice-pw", "", "", "", "", "");
        sdk.await(1000, 30);
        startService();
        assertEquals("创建VPN成功", sdk.await(1017, 30).obj);
    }

    private void awaitGatewayRequest(String text) throws InterruptedException {
        List<String> requests = standIns.gateway.requests;
        // Up to 250 polls of 20 ms, about 5 s, for a request containing the text, since requests
        // are added from gateway threads.
        for (int i = 0; i < 250 && requests.stream().noneMatch(r -> r.contains(text)); i++) {
            Thread.sleep(20);
        }
        assertTrue(text + " in " + requests, requests.stream().anyMatch(r -> r.contains(text)));
    }

    @Test
    public void tcpConnectionCrossesTheTunnelAndClosingEndsTheFlow() throws Exception {
        standIns.gateway.domains.add("corp.test");
        startVpn();
        // an address many names share (here 40): its openflow names them all
        for (int i = 0; i < 40; i++) {
            standIns.gatewayDns.names.put("site-" + i + ".intranet.corp.test", "10.1.2.3");
            VpnDevice.udp(41000 + i, VpnDevice.dnsServers().get(0), 53, DnsStandIn.query(i, "site-" + i + ".intranet.corp.test"));
        }
        int port;
        try (Socket socket = VpnDevice.connect("10.1.2.3", standIns.echo.tcpPort())) {
            socket.setSoTimeout(10000);
            port = socket.getLocalPort();
            socket.getOutputStream().write("ping through the tunnel".getBytes());
            // 23 is the byte length of the ping text; readFully blocks until all of it arrives or
            // the 10 s timeout passes.
            byte[] answer = new byte[23];
            new DataInputStream(socket.getInputStream()).readFully(answer);
            assertEquals("ping through the tunnel", new String(answer));
        }
        awaitGatewayRequest("\"dhost\":\"10.1.2.3\"");
        // The last name, site-39, must appear, which shows that the openflow carried all 40 names.
        awaitGatewayRequest("\"site-39.intranet.corp.test\"");
        // sport is the device socket's local port, captured while the socket was still open.
        awaitGatewayRequest("p53 {\"command\":\"closeflow\",\"content\":{\"sport\":" + port + "}}");
        // one flow, one openflow
        assertEquals(1, standIns.gateway.requests.stream().filter(r -> r.matches("p51 .*\"sport\":" + port + "\\b.*")).count());
    }

    @Test
    public void dnsForGatewayDomainsGoesThroughTheGatewayOtherNamesToTheDevicesDns() throws Exception {
        standIns.gateway.domains.add("corp.test");
        standIns.gateway.fakedomains.add("db.corp.test");
        standIns.gatewayDns.names.put("app.corp.test", "10.1.2.3");
        standIns.gatewayDns.names.put("db.corp.test", "10.1.2.4");
        standIns.gatewayDns.names.put("replica.db.corp.test", "10.1.2.5");
        deviceDns.names.put("www.example.test", "192.0.2.7");
        // aliases (CNAME), names compressed: one to a fake domain already answered, and a chain whose
        // last alias starts past byte 255 of the answer
        standIns.gatewayDns.names.put("primary.db.corp.test", "db.corp.test");
        // Each element is stored as an alias of the next, so reports.corp.test resolves through
        // four aliases to node-3.replicas.db.corp.test, a name under the fake domain db.corp.test,
        // and finally to 10.1.2.6.
        String[] chain = {"reports.corp.test", "reports.corp.test.global-traffic-manager.example-cloud.test",
                "reports-corp-test-production.eu-west-1.load-balancer.example-cloud.test",
                "edge-node-0042.amsterdam.eu-west-1.cache-cluster.example-cdn.test", "node-3.replicas.db.corp.test", "10.1.2.6"};
        for (int i = 0; i + 1 < chain.length; i++) {
            standIns.gatewayDns.names.put(chain[i], chain[i + 1]);
        }
        startVpn();
        String dns = VpnDevice.dnsServers().get(0);
        // a fake domain (or one under it) is answered with the next fake address, an address it had with the same
        String[][] cases = {{"app.corp.test", "10.1.2.3"}, {"db.corp.test", "198.18.0.1"}, {"replica.db.corp.test", "198.18.0.2"},
                {"www.example.test", "192.0.2.7"}, {"primary.db.corp.test", "198.18.0.1"}, {"reports.corp.test", "198.18.0.3"}};
        for (int i = 0; i < cases.length; i++) {
            // Case i sends from port 40000+i with query id 0x100+i, so each answer and gateway
            // request can be matched to its case.
            Wire.Ip answer = VpnDevice.udp(40000 + i, dns, 53, DnsStandIn.query(0x100 + i, cases[i][0]));
            // The answer's string form must show it coming from the DNS address to the device
            // address at the case's port.
            assertEquals(cases[i][0], dns + ":53 -> " + VpnDevice.address() + ":" + (40000 + i), String.valueOf(answer));
            assertTrue(cases[i][0], answer.checksumsOk);
            assertEquals(cases[i][0], cases[i][1], DnsStandIn.lastAddress(answer.payload));
        }
        awaitGatewayRequest("p56 " + VpnDevice.address() + ":40001 -> 10.0.0.53:53");
        assertFalse(standIns.gateway.requests.stream().anyMatch(r -> r.contains(":40003 ->")));
    }

    @Test
    public void otherUdpReachesTheTargetThroughTheGatewayAndTheAnswerComesBack() throws Exception {
        startVpn();
        int port = standIns.echo.udpPort();
        Wire.Ip answer = VpnDevice.udp(40100, "10.1.2.3", port, "datagram".getBytes());
        assertEquals("10.1.2.3:" + port + " -> " + VpnDevice.address() + ":40100", String.valueOf(answer));
        assertTrue(answer.checksumsOk);
        assertEquals("datagram", new String(answer.payload));
    }

    @Test
    public void interfaceUpGives1017AndCloseSdpClosesInterfaceAndRelay() throws Exception {
        startVpn();
        assertEquals(Arrays.asList("10.0.0.0/8"), VpnDevice.routes());
        assertEquals(Arrays.asList("10.0.0.53"), VpnDevice.dnsServers());
        UdpV2Auth.closeSdp();
        // awaitClosed waits up to 5000 ms for the interface to close.
        assertTrue(VpnDevice.awaitClosed(5000));
        assertFalse(CommonUtils.vpnInUse());
        // Polls up to 50 times at 100 ms while a connect to RELAY_PORT still succeeds.
        for (int i = 0; i < 50 && relayListens(); i++) {
            Thread.sleep(100);
        }
        assertFalse("relay still listens", relayListens());
    }

    private static boolean relayListens() {
        try (Socket socket = new Socket("127.0.0.1", VpnDevice.RELAY_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void interfaceComesUpWithoutAnActiveNetworkAndWithoutAnIpv6Address() throws Exception {
        // With no active default network and no IPv6 virtual address, the interface must come up
        // with only the IPv4 address at /24.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setDefaultNetworkActive(false);
        standIns.gateway.vaddrInet6 = false;
        startVpn();
        assertEquals(Arrays.asList(VpnDevice.address() + "/24"), VpnDevice.addresses());
    }

    @Test
    public void aSecondStartWhileRunningCarriesTrafficOnTheNewInterface() throws Exception {
        startVpn();
        SocketChannel first = VpnDevice.deviceEnd();
        startService();
        // Waits up to 5 s for the second start to replace the device end; a null answer then fails
        // the comparison instead of throwing NullPointerException.
        for (int i = 0; i < 250 && VpnDevice.deviceEnd() == first; i++) {
            Thread.sleep(20);
        }
        Wire.Ip answer = VpnDevice.udp(40200, "10.1.2.3", standIns.echo.udpPort(), "datagram".getBytes());
        assertEquals("datagram", answer == null ? null : new String(answer.payload));
    }

    @Test
    public void withTheRelayPortTakenTheServiceReports1015() throws Exception {
        // Holding RELAY_PORT makes the relay unable to bind, yet startVpn still expects 1017
        // before 1015 is awaited.
        try (ServerSocket taken = new ServerSocket(VpnDevice.RELAY_PORT)) {
            startVpn();
            assertEquals("无法连接到服务器", sdk.await(1015, 10).obj);
        }
    }

    @Test
    public void withoutGatewaySocketTheServiceReports1003() throws Exception {
        // Without a login there is no gateway socket, so the service must post 1003 and never open
        // a device end.
        startService();
        assertEquals("创建虚拟网卡失败，网关信息为空", sdk.await(1003, 10).obj);
        assertNull(VpnDevice.deviceEnd());
    }
}
