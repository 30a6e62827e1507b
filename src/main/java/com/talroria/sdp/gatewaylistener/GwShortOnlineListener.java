/*
 * Ignores the packet's contents and answers every callback by sending the stored open-flow bytes
 * for the stored port through GatewayShortApi.openFlow; faults are ignored.
 */
package com.talroria.sdp.gatewaylistener;

import com.talroria.sdp.api.GatewayShortApi;
import com.talroria.sdp.listener.SDPListener;

public class GwShortOnlineListener implements SDPListener{
	private SDPListener[] listeners ;
	private byte[] openflowByte;
	public int sport;

	
	public GwShortOnlineListener( byte[] openflowByte, int sport, SDPListener... listeners) {
		super();
		// Keeps the caller's array by reference, so later changes to it alter what is sent.
		this.openflowByte = openflowByte;
		this.listeners = listeners;
		this.sport = sport;
	}
	
	public void callback(byte[] bytes) {
		GatewayShortApi.openFlow(openflowByte, sport);
	}
	
	public void onFault(String msg, Exception e) {
		
	}
	
	
}
