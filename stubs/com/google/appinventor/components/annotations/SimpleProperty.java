// Stand-in for App Inventor's runtime, which no registry serves: only what Tetris.java uses.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
    String description() default "";
}
