/*
 * Runs the embedded HTTP server as an Android service and reports its lifecycle through
 * WebServerListeners. onCreate builds the server. Each start command reads the Wi-Fi address,
 * starts or restarts the server, sets a three-minute shutdown outside pro mode, takes a wake lock
 * and announces STARTED. onDestroy announces STOPPING, releases the lock, stops the server, clears
 * sessions and announces STOPPED. Clients in the same process can bind to reach the instance, and
 * the server calls requestReceived for each request, which only logs it.
 */
package com.dradenia.slavedevice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.dradenia.http.HttpServer;
import com.dradenia.http.HttpUtils;
import com.dradenia.http.RequestReceivedListener;
import com.dradenia.http.session.SessionsManager;
import com.dradenia.slavedevice.R;
import com.dradenia.slavedevice.app.SlaveDeviceSingleton;
import com.dradenia.utils.FileLogger;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class WebServerBoundedService extends Service implements RequestReceivedListener {

	private static final FileLogger LOG = FileLogger.getInstance();
	private static final String TAG = WebServerBoundedService.class.getSimpleName();

	/**
	 * This is 180000 ms; when it runs out, the lite watchdog ends the whole process.
	 */
	private static final int LITE_DELAY = (3 * 60 * 1000); // 3 minutes

	private HttpServer mServer;
	private Handler mHandler = new Handler();
	private SlaveDeviceSingleton app;
	private PowerManager.WakeLock wakeLock;
	private WebServerListeners webServerListeners = WebServerListeners.getInstance();

	private final IBinder myBinder = new MyLocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();

		// On IOException the failure is only logged, and mServer then stays null.
		try {
			app = SlaveDeviceSingleton.getInstance(getApplication());
			mServer = new HttpServer(this, this, app);
		} catch (IOException e) {
			LOG.error("Background Service NOT created. Reason: " + ExceptionUtils.getRootCauseMessage(e));
			e.printStackTrace();
		}
	}

	// Service started
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		webServerListeners.serverStarting();

		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		/* DHCP information */
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		String formatedIpAddress = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
		app.setFormatedIpAddress(formatedIpAddress);

		if (formatedIpAddress.contains("0.0.0.0")) {
			stopSelf();
			LOG.info(getString(R.string.wifi_not_detected));
			LOG.info(getString(R.string.wifi_not_detected_connect_and_retry));

			LOG.info("Background service STOPPED");
		} else {
			LOG.info("Background service STARTED " + app.getMode());
			if (!startServicingHttpRequest()) {
				// The port is taken, for one: the service stops, so the screen shows it stopped.
				stopSelf();
				return Service.START_STICKY;
			}
			if (!app.isProVersion()) {
				startWatchDog();
			}
			requestLock();
			webServerListeners.serverStarted();
		}

		return Service.START_STICKY;
	}

	private void requestLock() {
		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps only the CPU running; the screen may still turn off. A repeated
		// start command replaces the lock that the previous one took.
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SlaveDevice");
		wakeLock.acquire();
	}

	/**
	 * Posts one delayed task on mHandler. When the task runs, it stops the server and the service
	 * and then calls System.exit(0), which ends the process, so the service must be started again
	 * by hand.
	 */
	private void startWatchDog() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				LOG.info("Max running time for Lite version is < 3 minutes");
				LOG.info("Stopping service because max spent time reached");
				LOG.info("You must restart the service manually.");
				LOG.info("Please encourage developers and buy the PRO release!");

				stopServicingHttpRequest();
				stopSelf();
				System.exit(0);
			}

		}, LITE_DELAY);
	}

	/**
	 * Stopping a live server first lets a repeated start command restart the same instance. The
	 * method returns false only when the try block throws IOException, which the caller treats as
	 * a failed start.
	 */
	private boolean startServicingHttpRequest() {
		boolean started = false;
		try {
			if (mServer.isAlive()) {
				mServer.stop();
			}
			mServer.start();
			LOG.info("HTTP Service started successfuly");
			LOG.info("HTTP waiting on " + app.getFormatedIpAddress() + " for incoming requests");
			started = true;
		} catch (IOException e) {
			LOG.error("HTTP Service NOT started. Reason: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return started;
	}

	/**
	 * A missing or already stopped server counts as stopped and gives true; the method returns
	 * false only when stopping throws.
	 */
	private boolean stopServicingHttpRequest() {
		boolean stopped = false;
		try {
			if (mServer != null && mServer.isAlive()) {
				mServer.stop();
				LOG.info("HTTP Service stopped");
			}
			stopped = true;
		} catch (Exception e) {
			LOG.error("HTTP Service NOT stopped. Reason: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return stopped;
	}

	/**
	 * STOPPING reaches listeners at once and STOPPED one second later through WebServerListeners,
	 * so listeners see both phases in order.
	 */
	@Override
	public void onDestroy() {
		webServerListeners.serverStopping();
		if (wakeLock != null) {
			wakeLock.release();
		}
		stopServicingHttpRequest();
		SessionsManager.clearAllSessions();
		LOG.info("Background service stoped");
		webServerListeners.serverStopped();
	}

	@Override
	public IBinder onBind(Intent bindIntent) {
		return myBinder;
	}

	/**
	 * Gives binding clients the service object itself, which works only for clients in the same
	 * process.
	 */
	public class MyLocalBinder extends Binder {
		public WebServerBoundedService getService() {
			return WebServerBoundedService.this;
		}
	}

	/**
	 * Logs each non-static request to the Android log, not the file log: the remote address, the
	 * URL without its session segment, the parameters if any, then each header on its own line.
	 */
	@Override
	public void requestReceived(NanoHTTPD.IHTTPSession iHTTPSession, Map<String, String> files) {
		String url = iHTTPSession.getUri();

		if (!HttpUtils.isStaticResource(url)) {
			final Map<String, String> params = iHTTPSession.getParms();
			String remoteAddr = iHTTPSession.getHeaders().get("remote-addr");
			String id = SessionsManager.extractSessionIdFromUri(iHTTPSession.getUri());

			if (StringUtils.isNotBlank(id)) {
				// StringUtils.remove drops every "/id_<id>" occurrence, so with id "abc" the URL
				// "/id_abc/files" becomes "/files".
				url = StringUtils.remove(url, "/id_" + id);
			}

			String infos = "[" + remoteAddr + "] " + url;
			if (!params.isEmpty()) {
				infos += " - " + iHTTPSession.getParms();
			}
			Log.i(TAG, infos);
			for (Map.Entry<String, String> kv : iHTTPSession.getHeaders().entrySet()) {
				Log.i(TAG, kv.getKey() + " : " + kv.getValue());
			}
		}
	}
}
