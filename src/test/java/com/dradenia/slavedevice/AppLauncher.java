package com.dradenia.slavedevice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradenia.slavedevice.app.WifiSlaveDeviceMainSwipeActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app, with Robolectric as the phone: mvn test -Dtest=AppLauncher [-Dstorage=DIR].
 * It does the host's part only: external storage at DIR, the Wi-Fi address 127.0.0.1, the main
 * screen's start button clicked, the service that it asks for started, the main looper kept
 * running. Surefire's default patterns leave it out of the plain test run.
 */
public class AppLauncher extends PhoneTestBase {

    @Test
    public void serve() throws Exception {
        final File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        final WifiSlaveDeviceMainSwipeActivity activity = Robolectric.setupActivity(WifiSlaveDeviceMainSwipeActivity.class);
        clickStartStop(activity);

        System.out.println("Link: " + activity.buildUrl());
        System.out.println("Storage: " + storage);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
