/*
 * Serves app strings for the theme engine from a StringsLoader, keyed by resource entry name and
 * the current locale list, and falls back to the wrapped Android Resources. Every string lookup
 * funnels into getText or getQuantityText. There the integer id becomes its entry name through
 * mResIdCache, names that isSystemValue accepts go straight to the wrapped resources, and all
 * other names are asked of the loader first. A null answer, an UnsatisfiedLinkError or any other
 * throwable from the loader ends in the wrapped resources' value. The formatting overloads build
 * on these lookups and format with the first current locale.
 */
package cz.dorvezo.theme.res;

import android.content.res.Resources;
import android.content.res.ThemedResourcesWrapper;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.collections.LazyMap;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.translations.StringsLoader;
import cz.dorvezo.util.WhitelabelUtil;

import java.util.Map;
import java.util.Objects;

/**
 * Our implementation of theme engine specific {@link Resources}.
 * <p>
 * Theme engine will use this class instead of the default Android {@link Resources} to retrieve
 * application strings.
 * <p>
 * The strings are retrieved from the {@link StringsLoader} for the current Android locales.
 */
public final class ResourcesProvider extends ThemedResourcesWrapper {
    /**
     * Logs the unexpected loader failures that the lookups swallow before falling back.
     */
    private static final Log LOG = new Log(ResourcesProvider.class);
    /**
     * Maps resource ids to entry names, with getResourceEntryName supplying the name for an id;
     * for an unknown id getResourceEntryName throws NotFoundException, which reaches the callers
     * of getText and getQuantityText.
     */
    private final Map<Integer, String> mResIdCache = LazyMap.empty(this::getResourceEntryName);
    private final StringsLoader mStringsLoader;

    /**
     * Package-private, so other packages go through create, which rejects null arguments before
     * construction.
     */
    ResourcesProvider(@NonNull Resources resources, @NonNull StringsLoader stringsLoader) {
        super(resources);
        mStringsLoader = stringsLoader;
    }

    public static ResourcesProvider create(@NonNull Resources resources, @NonNull StringsLoader stringsLoader) {
        Objects.requireNonNull(resources, "resources are null");
        Objects.requireNonNull(stringsLoader, "stringsLoader is null");
        return new ResourcesProvider(resources, stringsLoader);
    }

    @NonNull
    @Override
    public String getString(int id) throws NotFoundException {
        // Goes through getText, so plain strings get the same system-key check, loader lookup and
        // fallback handling as text.
        return getText(id).toString();
    }

    @NonNull
    @Override
    public String getString(int id, @NonNull Object... formatArgs) throws NotFoundException {
        // Formats with the first current locale, so %d and similar follow the user's primary
        // language; for example "%,d" with 1234 gives "1,234" under an English first locale but
        // "1.234" under a German one.
        final String format = getString(id);
        return String.format(
            ResourcesCompat.getInstance().getCurrentLocales(getBaseResources()).get(0),
            format
            , formatArgs
        );
    }

    @NonNull
    @Override
    public String getQuantityString(int id, int quantity, @NonNull Object... formatArgs) throws NotFoundException {
        // The loader, or the base resources, pick the plural form for quantity first; formatting
        // then works as in getString.
        final String format = getQuantityText(id, quantity).toString();
        return String.format(
            ResourcesCompat.getInstance().getCurrentLocales(getBaseResources()).get(0),
            format
            , formatArgs
        );
    }

    @NonNull
    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        // Same plural lookup as the formatting overload, returned without substituting any
        // arguments.
        return getQuantityText(id, quantity).toString();
    }

    @NonNull
    @Override
    public CharSequence getText(int resId) throws NotFoundException {
        // The entry name serves both for the system-key check and as the loader's lookup key.
        String key = getResName(resId);

        // defer to wrapped resources if it is a system string
        if (isSystemValue(key)) {
            return super.getText(resId);
        }

        try {
            String value = mStringsLoader
                .getText(ResourcesCompat.getInstance().getCurrentLocales(getBaseResources()), key);

            // A null from the loader means it has no text for this key in the current locales, so
            // the packaged Android string is used instead.
            return value == null ? super.getText(resId) : value;
        }
        catch (UnsatisfiedLinkError u) {
            //this implies the getText was called before loading the library
            return super.getText(resId);
        }
        catch (Throwable t) {
            // Any other failure is logged rather than thrown, and control falls through to the
            // wrapped resources below.
            LOG.error(t);
        }

        return super.getText(resId);
    }

    @NonNull
    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        // Plurals use the same entry-name key scheme as plain strings.
        String key = getResName(id);

        // defer to wrapped resources if it is a system plural string
        if (isSystemValue(key)) {
            return super.getQuantityText(id, quantity);
        }

        try {
            String text = mStringsLoader
                .getQuantityText(ResourcesCompat.getInstance().getCurrentLocales(getBaseResources()), key,
                                 quantity);
            // The quantity is passed to the loader so it can choose the plural form; a null again
            // defers to the packaged plural.
            return text == null ? super.getQuantityText(id, quantity) : text;
        }
        catch (UnsatisfiedLinkError u) {
            //this implies the getQuantityText was called before loading the library
            return super.getQuantityText(id, quantity);
        }
        catch (Throwable t) {
            // Logged and swallowed, like in getText, so plural lookups never fail because of the
            // loader.
            LOG.error(t);
        }

        return super.getQuantityText(id, quantity);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        try {
            // Calls the overridden getText so the loader is consulted; a NotFoundException from
            // the id-to-name lookup or from the base resources yields def instead of propagating.
            return getText(id);
        }
        catch (Resources.NotFoundException e) {
            return def;
        }
        catch (UnsatisfiedLinkError u) {
            //this implies the getText was called before loading the library
            return super.getText(id, def);
        }
        catch (Throwable t) {
            LOG.error(t);
        }

        return super.getText(id, def);
    }

    /**
     * Recognize if the resource key is a system one and should be retrieved from the Android system
     * rather than from tha app.
     * @param key resource name
     * @return {@code true} if system resource
     */
    public static boolean isSystemValue(String key) {
        // if it's a system id defined by Android, use one from the system
        return WhitelabelUtil.getAllAndroidResourceNames().contains(key)
            || "safety_net_api_key".equals(key)
            || "reset_intent_action".equals(key)
            || "force_reset_intent_action".equals(key)
            || "recording_format_ulaw".equals(key)
            || "recording_format_pcm16".equals(key)
            || "recording_format_opus".equals(key)
            || "cloud_cred_placeholder".equals(key)
            || "backup_config_ext".equals(key)
            || "softphone_account_type".equals(key)
            || "google_contacts_client_id".equals(key)
            || "file_uploads".equals(key)
            || "file_group_photos".equals(key)
            || "place_holder_previews".equals(key)
            || "place_holder_files".equals(key)
            || "dir_download".equals(key)
            || "dir_camera".equals(key)
            || key.startsWith("font_")

            // android system resources
            || "google_app_id".equals(key)
            || "google_api_key".equals(key)
            || "firebase_database_url".equals(key)
            || "gcm_defaultSenderId".equals(key)
            || "google_storage_bucket".equals(key)
            || "project_id".equals(key)
            || "com.crashlytics.android.build_id".equals(key)
            || "search_menu_title".equals(key) // Example: android_res:string/search_menu_title.
            || key.startsWith("abc_")
            || "chip_text".equals(key)
            || key.startsWith("common_google_play_services_")
            || key.startsWith("com.google.firebase.")
            || key.startsWith("androidx_")
            || key.startsWith("mtrl_")
            || key.startsWith("material_")
            || key.startsWith("path_password_")
            || "appbar_scrolling_view_behavior".equals(key)
            || "bottomsheet_action_expand_halfway".equals(key)
            || "bottom_sheet_behavior".equals(key)
            || "character_counter_pattern".equals(key)
            || "character_counter_content_description".equals(key)
            || "character_counter_overflowed_content_description".equals(key)
            || "clear_text_end_icon_content_description".equals(key)
            || "error_icon_content_description".equals(key)
            || "exposed_dropdown_menu_content_description".equals(key)
            || "icon_content_description".equals(key)
            || "item_view_role_description".equals(key)
            || "password_toggle_content_description".equals(key)
            || "common_signin_button_text".equals(key)
            || "common_signin_button_text_long".equals(key)
            || "common_open_on_phone".equals(key)
            || "status_bar_notification_info_overflow".equals(key)
            || key.startsWith("config_")
            ;
    }

    /**
     * Resolves names through mResIdCache instead of calling getResourceEntryName directly on every
     * lookup.
     */
    private String getResName(int id) {
        return mResIdCache.get(id);
    }
}
