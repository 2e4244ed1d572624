/*
 * Holds the application name as a shared compile-time string constant.
 */
package com.dradenia.slavedevice.app;

public final class Constants {

    public static final String APP_NAME = "WifiSlaveDevice";
}
