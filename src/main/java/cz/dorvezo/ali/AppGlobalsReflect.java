/*
 * Obtains the initial Application by reflectively calling
 * android.app.AppGlobals.getInitialApplication once, on first use, through a holder class. Every
 * later call returns that cached result, which stays null if the lookup failed.
 */
package cz.dorvezo.ali;

import android.app.Application;

import javax.annotation.CheckForNull;

/**
 * Gets the application context (if possible) without any use of Context.
 */
public final class AppGlobalsReflect {

    @CheckForNull
    private final Application mApplication;

    private AppGlobalsReflect() {
        @CheckForNull Application application = null;
        // Any failure, such as a missing class or method or a wrong return type, leaves
        // application null instead of throwing.
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            Class<?> appGlobals = classLoader.loadClass("android.app.AppGlobals");
            application = (Application) appGlobals.getMethod("getInitialApplication").invoke(null);
        } catch (Throwable ignored) {
        }
        mApplication = application;
    }

    private static AppGlobalsReflect getInstance() {
        return AppGlobalsReflect.SingletonHolder.INSTANCE;
    }

    /**
     * @see android.app.AppGlobals#getInitialApplication()
     */
    @CheckForNull
    public static Application getInitialApplication() {
        return getInstance().mApplication;
    }

    /**
     * Holder idiom.
     */
    static class SingletonHolder {
        /**
         * Created when the holder is first touched, on the first getInitialApplication call; class
         * initialization runs it only once, even if several threads call at the same time.
         */
        static final AppGlobalsReflect INSTANCE = new AppGlobalsReflect();
    }
}
