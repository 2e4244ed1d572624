/*
 * Callback that receives each new WebServerState from WebServerListeners.
 */
package com.dradenia.slavedevice.service;

public interface WebServerListener {

	void onWebServerStateChange(WebServerState state);

}
