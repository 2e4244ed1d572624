/*
 * Lifecycle phases of the HTTP service, in the order they occur.
 */
package com.dradenia.slavedevice.service;

public enum WebServerState {

	STARTING,
	
	STARTED,

	STOPPING,
	
	STOPPED,

}
