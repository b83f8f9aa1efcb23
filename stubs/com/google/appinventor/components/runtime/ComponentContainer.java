// Stand-in for App Inventor's runtime, which no registry serves: only what Tetris.java uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * This stub has only two members; App Inventor's interface also declares $add and child sizing.
 */
public interface ComponentContainer {
    Activity $context();
    Form $form();
}
