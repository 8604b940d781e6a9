package cz.dorvezo.jni;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Directories the engine keeps its files in.
 */
public final class PathsNative {
    private PathsNative() {}

    /**
     * @return the directory of the engine's data (provisioning, downloaded theme)
     */
    public static String data() {
        // getDir creates the directory when it is absent. MODE_PRIVATE keeps it private to the
        // app.
        return AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
    }
}
