package com.dradenia.slavedevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.dradenia.slavedevice.app.WifiSlaveDeviceMainSwipeActivity;
import com.dradenia.slavedevice.service.WebServerBoundedService;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app, with Robolectric as the phone: mvn test -Dtest=AppLauncher [-Dstorage=DIR].
 * It does the host's part only: external storage at DIR, the Wi-Fi address 127.0.0.1, the main
 * screen's start button clicked, the service that it asks for started, the main looper kept
 * running. Surefire's default patterns leave it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void serve() throws Exception {
        final File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        final Application application = RuntimeEnvironment.getApplication();
        final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        final WifiSlaveDeviceMainSwipeActivity activity = Robolectric.setupActivity(WifiSlaveDeviceMainSwipeActivity.class);
        activity.findViewById(R.id.btnStartStop).performClick();
        Robolectric.buildService(WebServerBoundedService.class, shadowOf(application).getNextStartedService())
                .create().startCommand(0, 1);

        System.out.println("Link: " + activity.buildUrl());
        System.out.println("Storage: " + storage);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
