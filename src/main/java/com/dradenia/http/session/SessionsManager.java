/*
 * Keeps every session in one static map, keyed either by a fresh UUID (the session's own id, which
 * validateSession reads from the URI) or by the client's remote address. All public access is
 * synchronized on the class. Token sessions are checked by validateSession, which binds or matches
 * the caller's address, while address sessions are created and looked up during ordinary request
 * handling.
 */
package com.dradenia.http.session;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A very simple session mechanism
 */
public final class SessionsManager {
    private static final Map<String, Session> SESSIONS = new HashMap<String, Session>();

    public static final synchronized void clearAllSessions() {
        SESSIONS.clear();
    }

    public static final synchronized Session addSessionByUuid() {
        Session session = new Session();
        SESSIONS.put(session.getId(), session);
        return session;
    }

    public static final synchronized Session addSessionByIpAddress(NanoHTTPD.IHTTPSession iHTTPSession) {
        final String remoteAddr = extractRemoteAddr(iHTTPSession);
        Session session = SESSIONS.get(remoteAddr);
        if (session == null) {
            session = new Session();
            session.getConnectionToken().setRemoteIp(remoteAddr);
            SESSIONS.put(remoteAddr, session);
        }
        return session;
    }

    public static final synchronized Session findSession(NanoHTTPD.IHTTPSession request) {
        final String remoteAddr = extractRemoteAddr(request);
        return findSessionByIpAddress(remoteAddr);
    }

    private static final String extractRemoteAddr(NanoHTTPD.IHTTPSession request) {
        // NanoHTTPD stores the client's address under this header name, which makes it the key for
        // address sessions.
        return request.getHeaders().get("remote-addr");
    }

    /**
     * Matches on the token's remote address rather than the map key, so a UUID-keyed session bound
     * to that address can match too; callers must hold the class lock.
     */
    private static final Session findSessionByIpAddress(String remoteAddr) {
        for (Session session : SESSIONS.values()) {
            if(remoteAddr.equals(session.getConnectionToken().getRemoteIp())) {
                return session;
            }
        }

        return null;
    }

    public static final synchronized boolean validateSession(NanoHTTPD.IHTTPSession iHTTPSession) {
        // try to get the session id from the uri, falling back to the remote address
        final String id = extractSessionIdFromUri(iHTTPSession.getUri());
        final String remoteAddr = extractRemoteAddr(iHTTPSession);

        // An id missing from the map, or null when the URI has none, falls back to a token session
        // already bound to this address, so later requests without "id_" in the URI still pass.
        Session session = SESSIONS.get(id);
        if (session == null) {
            session = findTokenSessionByIpAddress(remoteAddr);
        }

        // now that we have the session, lets validate it
        boolean result = false;
        if (session == null) {
            result = false;
        } else {
            final ConnectionToken token = session.getConnectionToken();
            // A token that reports no earlier connection takes the caller's address and passes;
            // otherwise the caller's address must equal the stored one, ignoring case.
            if (token.hasAlreadyConnected()) {
                result = token.getRemoteIp().equalsIgnoreCase(remoteAddr);
            } else {
                token.setRemoteIp(remoteAddr);
                result = true;
            }
        }

        return result;
    }

    private static final Session findTokenSessionByIpAddress(String remoteAddr) {
        for (Map.Entry<String, Session> entry : SESSIONS.entrySet()) {
            final Session session = entry.getValue();
            // Requiring the key to equal the session id selects only UUID-keyed entries and skips
            // address-keyed ones.
            if (session.getId().equals(entry.getKey())
                    && remoteAddr.equals(session.getConnectionToken().getRemoteIp())) {
                return session;
            }
        }

        return null;
    }

    /**
     * Example: "/id_ab12/files.json" gives "ab12"; "/id_ab12" also gives "ab12" because no "/"
     * follows; a URI without "id_" gives null.
     */
    public static final String extractSessionIdFromUri(String uri) {
        final int posiId = uri.indexOf("id_");
        return posiId == -1 ? null : StringUtils.substringBefore(uri.substring(posiId + 3), "/");
    }
}
