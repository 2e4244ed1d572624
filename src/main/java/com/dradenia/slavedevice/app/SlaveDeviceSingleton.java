/*
 * Process-wide holder of the Application that answers app-level questions: title and version, free
 * or pro type, web server URL, port and state, and preference flags. The first getInstance call
 * creates it and runs init, which publishes version and type as system properties. Later calls
 * return that same object whatever Application they pass. The device address exists only after
 * setFormatedIpAddress is called, and the URL and availability checks depend on it.
 */
package com.dradenia.slavedevice.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dradenia.slavedevice.R;
import com.dradenia.slavedevice.service.WebServerBoundedService;
import com.dradenia.slavedevice.service.WebServerListeners;
import com.dradenia.slavedevice.service.WebServerState;
import com.dradenia.utils.FileLogger;

import org.apache.commons.lang.StringUtils;

public final class SlaveDeviceSingleton {

	private static final FileLogger LOG = FileLogger.getInstance();

	private static SlaveDeviceSingleton INSTANCE;

	private Application app;

	private WebServerListeners mWebServerListeners = WebServerListeners.getInstance();

	private String formatedIpAddress;

	private SlaveDeviceSingleton(final Application app) {
		this.app = app;
		// init reads strings through app, so the field must be set first.
		init();
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances; the argument is used
	 * only on the first call.
	 */
	public static final synchronized SlaveDeviceSingleton getInstance(final Application app) {
		if (INSTANCE == null) {
			INSTANCE = new SlaveDeviceSingleton(app);
		}

		return INSTANCE;
	}

	/**
	 * @return the {@link #formatedIpAddress}.
	 */
	public String getFormatedIpAddress() {
		return formatedIpAddress;
	}
	
	public String getBaseNormalUrl() {
		return "http://" + formatedIpAddress + ":" + getWebServerPort();
	}
	
	public boolean isAddressAvailable() {
		return StringUtils.isNotBlank(formatedIpAddress);
	}

	/**
	 * @param formatedIpAddress the {@link #formatedIpAddress} to set.
	 */
	public void setFormatedIpAddress(final String formatedIpAddress) {
		this.formatedIpAddress = formatedIpAddress;
	}

	/** 
	 * @return {@code true} if is a free version (lite or free)
	 */
	public boolean isFreeVersion() {
		String appType = app.getString(R.string.app_type);
		// Type checks ignore case. A type that is none of free, lite or pro counts as neither, and
		// getMode then reports Lite mode.
		return "free".equalsIgnoreCase(appType) || "lite".equalsIgnoreCase(appType);
	}

	/** 
	 * @return {@code true} if is a pro version 
	 */
	public boolean isProVersion() {
		String appType = app.getString(R.string.app_type);
		return "pro".equalsIgnoreCase(appType);
	}

	public String getMode() {
		return isProVersion() ? "Pro mode" : "Lite mode";
	}

	/**
	 * Initialize application. 
	 */
	public void init() {
		System.setProperty("*.app.version", getFullTitle());
		System.setProperty("*.app.type", app.getString(R.string.app_type));
		if (isFreeVersion()) {
			System.setProperty("*.app.type.comments", app.getString(R.string.app_type_lite_comments));  
		}
	}
	
	public boolean isWebServerRunning() {
		return mWebServerListeners.getWebServerState() == WebServerState.STARTED;
	}
	
	/**
	 * @return {@code true} if the web server service is found among running services and is started
	 */
	public boolean isWebServerRunningImpl2() {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists all running services; the started flag of the first entry with
        // this class name decides the result.
        for (ActivityManager.RunningServiceInfo currentService : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WebServerBoundedService.class.getName().equals(currentService.service.getClassName())) 
                	return currentService.started;
        }
        return false;
	}

	public String getFullTitle() {
		// String.valueOf keeps a null title from throwing; a failed version lookup leaves the
		// title followed by a space.
		return new StringBuilder(String.valueOf(getTitle())).append(" ").append(getVersionName()).toString();
	}
	
	public String getTitle() {
		return app.getString(R.string.app_name);
	}
	
	/**
	 * @return application version name
	 */
	public String getVersionName() {
		PackageManager pkMan = app.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pkMan.getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getSimpleName(), "Unable to fetch package information", e);
			// An empty version name is returned when the package lookup fails.
			return StringUtils.EMPTY;
		}

		return packageInfo.versionName;
	}
	
	public SharedPreferences getPref() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}
	
	public boolean isSendSecureLinks() {
		return getPref().getBoolean("pref_send_secure_links", false);
	}
	
	public boolean isDeleteAllowed() {
		return getPref().getBoolean("pref_allows_resource_delete", false);
	}
	
	public String getWebServerPort() {
		return getPref().getString("pref_web_server_port", "1122");
	}
	
	public int getWebServerPortAsInt() {
		// Throws NumberFormatException when the stored port text is not a whole number.
		return Integer.parseInt(getWebServerPort());
	}
}
