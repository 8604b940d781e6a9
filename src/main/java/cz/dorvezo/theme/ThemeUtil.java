/*
 * Finds the unpacked theme folder under the native data path, loads its theme.xml and unpacks a
 * theme archive into it. It also reloads the Theme singleton and then refreshes open activities in
 * one of three ways: re-theming them in place, recreating all of them, or recreating only those
 * whose metadata allows translation hot reload.
 */
package cz.dorvezo.theme;

import android.app.Activity;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.jni.PathsNative;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.meta.MetaDataHolder;
import cz.dorvezo.util.UnzipUtil;

import java.io.File;

public final class ThemeUtil {
    public static final String THEME_PATH_PROPERTY = "theme_path";

    private ThemeUtil() {}

    public static final String TRANSLATIONS_HOT_RELOAD = "cz.dorvezo.translations.hot_reload";

    public static File getThemePath() {
        return new File(PathsNative.data(), "cloudtheme");
    }

    public static Xml getThemeXml() {
        final File themePath = getThemePath();
        // Returns null only when the folder is absent; whether theme.xml exists inside it is left
        // to Xml.load.
        if (!themePath.exists()) {
            return null;
        }

        return Xml.load(new File(themePath, "theme.xml"));
    }

    public static boolean extract(File theme) {
        final File themeDirectory = getThemePath();
        // An existing folder is kept as it is and reported as success, so a new archive is never
        // unpacked over it.
        if (themeDirectory.exists()) {
            return true;
        }

        return UnzipUtil.unzip(theme, themeDirectory);
    }

    /**
     * Show new theme immediately, without restarting app.
     */
    public static void apply() {
        Theme.instance().reload();

        // Only activities of the app's own Activity type have applyTheme; others are skipped.
        cz.dorvezo.app.Activity.forEach(activity -> {
            if (activity instanceof cz.dorvezo.app.Activity) {
                ((cz.dorvezo.app.Activity) activity).applyTheme();
            }
        });
    }

    public static void reloadAndRefresh() {
        Theme.instance().reload();

        cz.dorvezo.app.Activity.forEach(Activity::recreate);
    }

    public static void translationsHotReload() {
        Theme.instance().reload();

        final MetaDataHolder metaDataHolder = Embryo.getStartupHandler().getMetaDataHolder();
        cz.dorvezo.app.Activity.forEach(activity -> {
            // Activities whose metadata lacks the flag default to true and are recreated.
            if (metaDataHolder.getActivityMetaData(activity.getComponentName()).getBoolean(TRANSLATIONS_HOT_RELOAD, true)) {
                activity.recreate();
            }
        });
    }
}
