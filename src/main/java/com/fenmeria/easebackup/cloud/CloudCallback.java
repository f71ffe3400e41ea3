package com.fenmeria.easebackup.cloud;

/**
 * Implemented by the Activity that starts a login; called on the sign-in's worker thread.
 */
public interface CloudCallback {

    void onLoginComplete(CloudService service);
}
