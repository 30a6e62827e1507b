/*
 * Starts the stand-in servers together on 127.0.0.1 (the real knock server, controller and gateway
 * can't be had here): a gateway, the controller that lists it and the knock server that names the
 * controller, and behind the gateway a TCP/UDP echo host and the DNS server the gateway hands out
 * (its port 53). Ports 0 take free ports. Each server prints every request it receives.
 *
 *   main args: [knockPort] [user:password ...]   (default user "alice:alice-pw")
 */
package com.talroria.sdp.standin;

public class StandIns implements AutoCloseable {

    public final Accounts accounts = new Accounts();
    public final GatewayStandIn gateway;
    public final ControllerStandIn controller;
    public final KnockStandIn knock;
    public final EchoStandIn echo = new EchoStandIn();
    public final DnsStandIn gatewayDns = new DnsStandIn("127.0.0.1", 0);

    public StandIns(int knockPort) throws Exception {
        this(knockPort, 0, 0);
    }

    /** With fixed ports where the library uses fixed ones (V1: controller 55860, gateway knock 55840). */
    public StandIns(int knockPort, int controllerPort, int gatewayKnockPort) throws Exception {
        gateway = new GatewayStandIn("gw1", 0, gatewayKnockPort, accounts);
        gateway.ports.put(53, gatewayDns.port());
        controller = new ControllerStandIn(controllerPort, accounts);
        controller.gateways.add(gateway.networkEntry());
        knock = new KnockStandIn(knockPort, accounts, "127.0.0.1", controller.port());
    }

    @Override
    public void close() {
        echo.close();
        gatewayDns.close();
        knock.close();
        controller.close();
        gateway.close();
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = new StandIns(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < Math.max(args.length, 2); i++) {
            String[] user = (args.length > i ? args[i] : "alice:alice-pw").split(":", 2);
            standIns.accounts.add(user[0], user[1]);
        }
        System.out.println("knock 127.0.0.1:" + standIns.knock.port() + ", controller 127.0.0.1:" + standIns.controller.port()
                + ", gateway 127.0.0.1:" + standIns.gateway.port() + " (knock " + standIns.gateway.knockPort() + ")");
        Thread.currentThread().join();
    }
}
