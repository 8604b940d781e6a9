package cz.dorvezo.cloudsoftphone.content;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.EngineTheme;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.key.IncomingCallsMode;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushService;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.startup.Embryo;

import java.io.File;

/**
 * The settings of Cloud Softphone. Before the app is provisioned an initial context with the
 * defaults serves the login screens; the provisioning then builds the full context: each value
 * element of the provisioning's root (all but the {@code account} elements) is a setting.
 */
public class CloudphoneContext extends SoftphoneGuiContext {
    private static final Log LOG = new Log(CloudphoneContext.class);

    /**
     * Kept until teardownInitialContext; sContext is null until createContext, which isInitialized
     * relies on.
     */
    private static CloudphoneContext sInitialContext;
    private static CloudphoneContext sContext;

    /** the cloud ID the app is provisioned with */
    public final Key<String> provCode = new Key<>("provCode", "");
    /** the release secret of the builds the provisioning is meant for */
    public final Key<String> releaseSecret = new Key<>("releaseSecret", "");
    /** where the provisioning of a cloud ID is downloaded from */
    public final Key<String> provisioningUrl = new Key<>("provisioningUrl",
            AndroidUtil.getResources().getString(R.string.cloud_provisioning_url));
    /** where the provider's theme is downloaded from; empty when it has none */
    public final Key<String> themeUrl = new Key<>("themeUrl", "");
    public final Key<Integer> themeId = new Key<>("themeId", 0);

    protected CloudphoneContext() {
    }

    @NonNull
    public static CloudphoneContext instance() {
        return (CloudphoneContext) GuiContext.instance();
    }

    /**
     * @return whether the context of the provisioning exists
     */
    public static boolean isInitialized() {
        return sContext != null;
    }

    /**
     * Makes the context that serves the app until it is provisioned.
     */
    public static void createInitialContext() {
        // Cleared so that isInitialized is false until a provisioning builds the full context
        // again.
        sContext = null;
        sInitialContext = new CloudphoneContext();
        setInstance(sInitialContext);
    }

    /**
     * Makes the context of the provisioning: its settings go to the SDK's preferences.
     */
    public static void createContext(Xml provisioning) {
        final CloudphoneContext context = new CloudphoneContext();
        // The settings are stored in the preferences before the new context becomes the instance.
        applySettings(provisioning);
        sContext = context;
        setInstance(context);
        LOG.info("Context created for %s", context.provCode.get());
    }

    /**
     * Lets the initial context go once the context of the provisioning serves the app.
     */
    public static void teardownInitialContext() {
        // The initial context is kept until the provisioned one exists.
        if (sContext != null) {
            sInitialContext = null;
        }
    }

    /**
     * Takes the settings of the provider's external provisioning.
     */
    public static void setExternalProvisioning(@Nullable Xml extProv) {
        applySettings(extProv);
    }

    /**
     * Takes the settings of the global external provisioning.
     */
    public static void setGlobalExternalProvisioning(@Nullable Xml globalExtProv) {
        applySettings(globalExtProv);
    }

    private static void applySettings(@Nullable Xml xml) {
        // Null leaves every setting unchanged.
        if (xml == null) {
            return;
        }
        for (Xml child : xml.getChildren()) {
            // Only leaf elements other than account become settings, each a string preference
            // named after its element, e.g. <themeUrl> sets themeUrl.
            if (!"account".equals(child.getName()) && child.getChildren().length == 0) {
                Instance.preferences.new Key<String>(child.getName()).set(xml.getChildValue(child.getName()));
            }
        }
    }

    /**
     * @return the theme zip that was downloaded for the provider
     */
    public static File getDownloadedThemeZip() {
        return new File(AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE), EngineTheme.THEME_FILE_NAME);
    }

    /**
     * @return whether the provisioning is meant for builds with this release secret
     */
    public static boolean releaseSecretMatches(String secret) {
        // False before provisioning and for an empty secret, so an empty secret never matches an
        // empty setting.
        return isInitialized() && !TextUtils.isEmpty(secret) && secret.equals(instance().releaseSecret.get());
    }

    /**
     * Takes calls by keeping awake when they are to come by push and the device has no push.
     */
    public void ensureICMInValidState() {
        // Only PUSH is switched, and only when the push handler is the dummy one.
        if (IncomingCallsMode.PUSH.equals(incomingCallsMode.get())
                && Embryo.getService(PushService.class).getPushHandler() instanceof DummyPushHandler) {
            LOG.info("No push on this device, incoming calls keep the app awake");
            incomingCallsMode.set(IncomingCallsMode.KEEP_AWAKE);
        }
    }
}
