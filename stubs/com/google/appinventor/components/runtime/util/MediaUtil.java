// Stand-in for App Inventor's runtime, which no registry serves: only what Tetris.java uses.
package com.google.appinventor.components.runtime.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.google.appinventor.components.runtime.Form;

import java.io.IOException;
import java.io.InputStream;

public final class MediaUtil {
    private MediaUtil() {
    }

    /**
     * Decodes the image at path in the app's assets. Throws IOException when it cannot be read.
     */
    public static BitmapDrawable getBitmapDrawable(Form form, String path) throws IOException {
        // This stub reads only assets; App Inventor's MediaUtil also loads files, content URIs and
        // URLs.
        try (InputStream in = form.getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("Cannot decode image " + path);
            return new BitmapDrawable(form.getResources(), bitmap);
        }
    }
}
