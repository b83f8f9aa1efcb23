// Stand-in for App Inventor's runtime, which no registry serves: only what Tetris.java uses.
package com.google.appinventor.components.common;

public enum ComponentCategory {
    /**
     * This stub has only EXTENSION; App Inventor's enum has one value per palette category.
     */
    EXTENSION
}
