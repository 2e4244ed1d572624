package com.dradenia.slavedevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.dradenia.slavedevice.app.SlaveDeviceSingleton;
import com.dradenia.slavedevice.service.WebServerBoundedService;
import com.dradenia.slavedevice.service.WebServerListeners;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone as Robolectric gives it: one external storage folder for the whole run (the app's
 * logger keeps the first one it sees), a Wi-Fi address, and services run as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    protected static final File STORAGE = new File("target/test-storage").getAbsoluteFile();

    protected Application application;
    private ServiceController<WebServerBoundedService> service;

    @Before
    public void setUpPhone() throws Exception {
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        application = RuntimeEnvironment.getApplication();
        setWifiAddress("127.0.0.1");
    }

    @After
    public void tearDownPhone() {
        if (service != null) {
            service.destroy();
        }
        idle(1000);
        WebServerListeners.getInstance().clear();
        app().getPref().edit().clear().commit();
    }

    protected SlaveDeviceSingleton app() {
        return SlaveDeviceSingleton.getInstance(application);
    }

    protected void setWifiAddress(String address) throws Exception {
        final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /**
     * Clicks the start/stop button, then runs the service call that it made as Android would,
     * without letting the main looper run.
     */
    protected void clickStartStop(Activity activity) {
        activity.findViewById(R.id.btnStartStop).performClick();
        final Intent started = shadowOf(application).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(WebServerBoundedService.class, started).create().startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                stopService();
            }
        } else if (shadowOf(application).getNextStoppedService() != null) {
            stopService();
        }
    }

    private void stopService() {
        service.destroy();
        service = null;
    }

    /** Runs what the main looper has due within the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
