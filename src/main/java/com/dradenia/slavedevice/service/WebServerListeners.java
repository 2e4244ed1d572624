/*
 * Holds the current server state and a set of listeners, and pushes each state change to them. The
 * service calls the four transition methods in lifecycle order.
 */
package com.dradenia.slavedevice.service;

import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton to manage {@link WebServerListener}.
 */
public final class WebServerListeners {

	private static final WebServerListeners INSTANCE = new WebServerListeners();
	/**
	 * Because this is a HashSet, registering the same listener twice keeps one entry, and
	 * notification order is not defined.
	 */
	private Set<WebServerListener> listeners;
	private WebServerState webServerState;
	/**
	 * It is created with the no-argument constructor, so it posts to the Looper of the thread that
	 * first initialises this class.
	 */
	private Handler handler;

	private WebServerListeners() {
		this.listeners = new HashSet<WebServerListener>();
		this.webServerState = WebServerState.STOPPED;
		this.handler = new Handler();
	}

	public static final WebServerListeners getInstance() {
		return INSTANCE;
	}

	public void registerListener(final WebServerListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(final WebServerListener listener) {
		listeners.remove(listener);
	}

	public void clear() {
		listeners.clear();
	}

	private void notifyServerStateChangedEvent() {
		for (WebServerListener listener : listeners) {
			listener.onWebServerStateChange(webServerState);
		}
	}

	/**
	 * The task reads webServerState when it runs, not when it is posted, so listeners see any
	 * change made within that second.
	 */
	private void notifyServerStateChangedEventDelayed() {
		// notify listeners after a one second delay
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				notifyServerStateChangedEvent();
			}

		}, 1000);
	}

	public void serverStarting() {
		webServerState = WebServerState.STARTING;
		notifyServerStateChangedEvent();
	}

	public void serverStarted() {
		webServerState = WebServerState.STARTED;
		notifyServerStateChangedEventDelayed();
	}

	public void serverStopping() {
		webServerState = WebServerState.STOPPING;
		notifyServerStateChangedEvent();
	}

	public void serverStopped() {
		webServerState = WebServerState.STOPPED;
		notifyServerStateChangedEventDelayed();
	}

	public WebServerState getWebServerState() {
		return webServerState;
	}

}
