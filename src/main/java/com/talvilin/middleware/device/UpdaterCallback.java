package com.talvilin.middleware.device;

/**
 * Callbacks through which the updater reports to the rest of the SDK.
 */
interface UpdaterCallback {
    /**
     *  Indicates progress on the update.
     * @param percent Progress on the update
     * @param message A user friendly message that can be reported in the UI
     * @param error Whether an error occurred
     */
    void onUpdateProgress(int percent, String message, boolean error);

    /**
     * Update has finished executing
     * @param success Did the update finish successfully or was there an error?
     */
    void onUpdateResult(boolean success);

    /**
     * The updater error handler calls this for INVALID_FILE, just before it ends the update and
     * reports a timeout to the core.
     */
    void onInvalidFile();

    void onUpdateStart();

    void onUpdateCancel();
}
