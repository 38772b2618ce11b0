/*
 * Holds the updater and status callbacks in static fields so other classes, such as
 * UpdaterErrorHandler, can read them. The setters must run before those readers capture the
 * callbacks. getInstance lazily creates an instance that holds no state of its own.
 */
package com.talvilin.middleware.device;

/*
	Static access to the updater and core callbacks shared across the SDK.
 */
class MiddlewareRegistry {
    static MiddlewareRegistry instance;
    private static UpdaterCallback updater;
    private static StatusCallback core;

    private MiddlewareRegistry(){}

    static MiddlewareRegistry getInstance(){
        if (instance == null) instance = new MiddlewareRegistry();
        return instance;
    }

    public static UpdaterCallback getUpdater() {
        return updater;
    }

    public static StatusCallback getCore() {
        return core;
    }

    static void setUpdater(UpdaterCallback updaterCallback) {
        updater = updaterCallback;
    }

    static void setCore(StatusCallback coreCallback) {
        core = coreCallback;
    }
}
