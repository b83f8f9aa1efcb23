// Stand-in for App Inventor's runtime, which no registry serves: only what Tetris.java uses.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    /**
     * Hands the event to the component's screen. Returns whether the screen handled it.
     */
    public static boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        // This stub delivers every event; App Inventor's dispatcher delivers only events that have
        // registered handlers.
        return component.form.dispatchEvent(component, eventName, args);
    }
}
