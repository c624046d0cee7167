package com.vector.update_app;

/**
 * Stand-in for the update-dialog library's UpdateCallback (not served by any registry): turns the
 * server's answer into an UpdateAppBean.
 */
public abstract class UpdateCallback {

    protected abstract UpdateAppBean parseJson(String json);

    /** before the check is sent */
    protected void onBefore() {
    }

    /** once the server has answered, or failed to */
    protected void onAfter() {
    }
}
