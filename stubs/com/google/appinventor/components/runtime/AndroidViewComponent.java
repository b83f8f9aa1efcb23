// Stand-in for App Inventor's runtime, which no registry serves: only what Tetris.java uses.
package com.google.appinventor.components.runtime;

import android.view.View;

/**
 * A visible component, such as an arrangement, that hands in its Android view.
 */
public abstract class AndroidViewComponent {
    /**
     * This stub has only getView; App Inventor's class also takes its container and has Visible,
     * Width and Height.
     */
    public abstract View getView();
}
