package com.adventnet.servicedesk;

/**
 * A failure of the service desk's own work.
 */
public class ServiceDeskException extends Exception {

	public ServiceDeskException(String message) {
		super(message);
	}
}
