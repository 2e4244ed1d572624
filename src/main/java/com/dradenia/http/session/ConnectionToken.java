package com.dradenia.http.session;

import java.util.UUID;

/**
 * A random id, bound to the first remote address that uses it.
 */
public class ConnectionToken {
    private final String uuid = UUID.randomUUID().toString();
    private String remoteIp;

    public String getUuid() {
        return uuid;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public boolean hasAlreadyConnected() {
        return remoteIp != null;
    }
}
