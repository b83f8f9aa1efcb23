// Stand-in for App Inventor's runtime, which no registry serves: only what Tetris.java uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * The app's screen: its own container, and the receiver of the events its components raise.
 */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Activity $context() {
        return this;
    }

    @Override
    public Form $form() {
        return this;
    }

    /**
     * A screen overrides this to handle its components' events, as an app's event blocks do.
     * Returns whether the event was handled.
     */
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        // This stub returns false for every event; in App Inventor the compiled screen runs its
        // event blocks.
        return false;
    }
}
