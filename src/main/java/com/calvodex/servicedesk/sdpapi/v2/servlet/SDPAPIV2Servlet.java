package com.calvodex.servicedesk.sdpapi.v2.servlet;

/**
 * The v2 API of the product, which this program does not serve (its API is v3). The name stays
 * as the log name of the handlers that write to the v2 log.
 */
public final class SDPAPIV2Servlet {

	private SDPAPIV2Servlet() {
	}
}
