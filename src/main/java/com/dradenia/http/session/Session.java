/*
 * Per-client state kept by SessionsManager: a free-form attribute map, a connection token whose
 * UUID is the session id, and the controller each serving thread last picked. getProgressInfos
 * creates and stores a ProgressInfos the first time an attribute name is used, so later calls with
 * that name return the same object.
 */
package com.dradenia.http.session;

import com.dradenia.slavedevice.ctrl.IController;

import java.util.HashMap;
import java.util.Map;

public class Session {
    private Map<String, Object> attributes = new HashMap<String, Object>();
    private ConnectionToken connectionToken = new ConnectionToken();
    // one per serving thread: requests from one address run at once on several threads
    private ThreadLocal<IController> controller = new ThreadLocal<IController>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getId() {
        return connectionToken.getUuid();
    }

    public ConnectionToken getConnectionToken() {
        return connectionToken;
    }

    /**
     * The attribute under that name is cast to ProgressInfos, so the name must hold one or
     * nothing.
     */
    public ProgressInfos getProgressInfos(String sessionAttribute) {
        ProgressInfos progressInfos = (ProgressInfos)attributes.get(sessionAttribute);

        if(progressInfos == null){
            progressInfos = addProgressInfos(sessionAttribute);
        }

        return progressInfos;
    }

    private ProgressInfos addProgressInfos(String sessionAttribute) {
        ProgressInfos progressInfos = new ProgressInfos();
        attributes.put(sessionAttribute, progressInfos);
        return progressInfos;
    }

    public IController getController() {
        return controller.get();
    }

    public void setController(IController controller) {
        this.controller.set(controller);
    }
}
