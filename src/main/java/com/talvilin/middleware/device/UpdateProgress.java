package com.talvilin.middleware.device;

/**
 * Relays the progress of a reader update to the app. Each call reaches the listener's
 * onProgressUpdate (MP200Device), which passes it to
 * UEMiddlewareInterface.onProgressBarUpdateAvailable. The percent is passed unchanged: 0-100 for a
 * file being written, -2 for a step with no measurable share (cleaning up, validating) and -3
 * while the reader reboots. Calls made before a listener is set are dropped.
 */
final class UpdateProgress {

    private static UpdateListener listener;

    private UpdateProgress() {
    }

    static void setListener(UpdateListener updateListener) {
        listener = updateListener;
    }

    static void updateProgress(String title, String message, float percent) {
        UpdateListener target = listener;
        if (target != null) {
            target.onProgressUpdate(title, message, percent);
        }
    }

    /**
     * The update has finished: reports 100% and tells the listener the update is over.
     */
    static void complete() {
        updateProgress("Update complete", "The MP200 update has finished.", 100.0f);
        UpdateListener target = listener;
        if (target != null) {
            target.onUpdateFinished();
        }
    }

    /**
     * The update check found nothing to update.
     */
    static void noUpdates() {
        updateProgress("No updates", "The MP200 is up to date.", 100.0f);
    }
}
