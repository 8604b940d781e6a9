package cz.dorvezo.content;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.jni.PathsNative;
import cz.dorvezo.libsoftphone.Preferences;

import java.io.File;

/**
 * The app's settings: each one a {@link Preferences.Key} whose value lives in the SDK's
 * preferences, where provisioning puts it and the settings forms change it.
 * <p>
 * One context exists per running app; the app's most derived context class makes it at startup
 * (see {@link #setInstance}). Before that {@link #peekInstance()} is null.
 */
public class GuiContext extends Preferences {
    private static GuiContext sInstance;

    /** "keepAwake", "push" or "off": how the app takes incoming calls, unless an account says otherwise */
    public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode", "push");
    public final Key<Boolean> pushNotificationsEnabled = new Key<>("pushNotificationsEnabled", true);
    public final Key<Boolean> forwardingEnabled = new Key<>("forwardingEnabled", false);
    public final Key<String> forwardingNumber = new Key<>("forwardingNumber", "");
    /** how many accounts the user may have */
    public final Key<Integer> maxAccounts = new Key<>("maxAccounts", 1);
    /** the user agent of the app's web views; empty for the system's */
    public final Key<String> webUserAgent = new Key<>("webUserAgent", "");
    public final Key<Boolean> allowWebViewPermissions = new Key<>("allowWebViewPermissions", false);
    public final Key<String> supportEmail = new Key<>("supportEmail", "");
    /** whether the maker's own support is offered (e.g. reporting a log to it) */
    public final Key<Boolean> showDorvezo = new Key<>("showDorvezo", true);
    public final Key<String> eulaUrl = new Key<>("eulaUrl", "");
    public final Key<Boolean> eulaAgreed = new Key<>("eulaAgreed", false);
    /** "enabled" or "disabled": whether calls dialled in the system's dialer are taken over */
    public final Key<String> catchNewNativeOutgoingCall = new Key<>("catchNewNativeOutgoingCall", "disabled");
    /** "required", "optional", "optionalWithWait" or "none": whether the app needs the location */
    public final Key<String> locationPolicy = new Key<>("locationPolicy", "none");
    /** as {@link #locationPolicy}, for registering accounts */
    public final Key<String> regLocationPolicy = new Key<>("regLocationPolicy", "none");
    public final Key<String> locationPermissionText = new Key<>("locationPermissionText", "");
    public final Key<Boolean> recordingDisabled = new Key<>("recordingDisabled", false);
    /** comma separated names of the TLS elliptic curves that are not offered */
    public final Key<String> tlsDisabledNamedEllipticCurves = new Key<>("tlsDisabledNamedEllipticCurves", "");
    /** comma separated names of the cipher suites that are not offered */
    public final Key<String> tlsDisabledCipherSuites = new Key<>("tlsDisabledCipherSuites", "");
    public final Key<String> sdesDisabledCipherSuites = new Key<>("sdesDisabledCipherSuites", "");
    public final Key<String> dtlsDisabledCipherSuites = new Key<>("dtlsDisabledCipherSuites", "");
    /** microphone gain step, -7 to 7 */
    public final Key<Integer> volumeBoostMicrophone = new Key<>("volumeBoostMicrophone", 0);
    /** playback gain step, -7 to 7 */
    public final Key<Integer> volumeBoostPlayback = new Key<>("volumeBoostPlayback", 0);
    public final Key<String> selectedContactSource = new Key<>("selectedContactSource", "");
    public final Key<String> selectedContactFilter = new Key<>("selectedContactFilter", "");
    /** the ringtone's URI; empty for the default one */
    public final Key<String> ringTone = new Key<>("ringTone", "");
    private final Key<Boolean> mRewriterRequiresLocation = new Key<>("rewriterRequiresLocation", false);

    /**
     * Protected, so a context is only ever made through a subclass's constructor.
     */
    protected GuiContext() {
    }

    /**
     * @return the app's context
     * @throws IllegalStateException before startup made it
     */
    @NonNull
    public static GuiContext instance() {
        final GuiContext context = sInstance;
        // Callers that may run before startup use peekInstance instead.
        if (context == null) {
            throw new IllegalStateException("GuiContext does not exist yet");
        }
        return context;
    }

    /**
     * @return the app's context, or null before startup made it
     */
    @Nullable
    public static GuiContext peekInstance() {
        return sInstance;
    }

    /**
     * Makes {@code context} the app's context; null when the app has none anymore.
     */
    protected static void setInstance(@Nullable GuiContext context) {
        sInstance = context;
    }

    /**
     * @return the user agent of the app's HTTP requests: its name and version, and the device's
     */
    public String getUserAgent() {
        // If the package cannot be found, the version stays empty, e.g. "MyApp/ (Android 13; Maker
        // Model)".
        String version = "";
        try {
            version = AndroidUtil.getContext().getPackageManager()
                    .getPackageInfo(AndroidUtil.getApplicationId(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // our own package is always there
        }
        // E.g. "MyApp/2.1 (Android 13; Maker Model)".
        return AndroidUtil.getApplicationName() + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * @return whether the provisioned number rewriting needs the device's location (setting
     * {@code rewriterRequiresLocation})
     */
    public boolean rewriterRequiresLocation() {
        return mRewriterRequiresLocation.get();
    }

    /**
     * @return the file the SDK downloaded under this id, e.g. a portrait
     */
    public File pathFromId(String id, @Nullable String ext) {
        // E.g. id "abc" with ext "png" gives the file abc.png under the data directory. A null or
        // empty ext leaves just the id.
        return new File(PathsNative.data(), TextUtils.isEmpty(ext) ? id : id + "." + ext);
    }

    /**
     * @return what places the calls the engine asks the app to place
     */
    public cz.dorvezo.softphone.call.GuiCallHandler getCallHandler() {
        // Looked up at each call, not held by the context.
        return cz.dorvezo.startup.Embryo.getService(cz.dorvezo.softphone.call.GuiCallHandler.class);
    }
}
