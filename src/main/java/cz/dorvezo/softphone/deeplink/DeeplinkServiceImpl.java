/*
 * Routes incoming intents to the deeplink dispatcher service. At service start it loads the
 * supported URI schemes from an XML resource and keeps them both as a list and grouped by type.
 * tryHandleDeeplink sorts intents by action: VIEW intents and those with no action are sanitized
 * and resolved against the scheme list, then sent to provisioning, cloud account, call or command
 * handling. Call and dial intents are parsed as phone numbers with an optional dial action. The
 * service also enables or disables the dial and media manifest aliases from settings and account
 * state. acquireDependencies must run before dispatching, because every dispatch goes through
 * mDispatcher.
 */
package cz.dorvezo.softphone.deeplink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.deeplink.DeeplinkDispatcherService;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.RouterActivity;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.util.ParsingUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DeeplinkServiceImpl extends ApplicationServices.ServiceImpl implements DeeplinkService {
    private static final Log LOG = new Log(DeeplinkServiceImpl.class);
    /**
     * The list keeps parse order, which getAnySupportedScheme and tryResolveUri rely on; the map
     * holds the same entries grouped by type for the no-argument getSupportedSchemes. Both are
     * filled only in onServiceStarted.
     */
    private final List<SupportedScheme> mSupportedSchemes = new ArrayList<>();
    private final Map<SupportedScheme.Type, Set<SupportedScheme>> mMappedSupportedSchemes = new HashMap<>();
    private DeeplinkDispatcherService mDispatcher;
    private UrlCommandService mUrlCommandService;

    @Override
    public void acquireDependencies(ServiceResolver<ApplicationServices.Service> resolver) {
        super.acquireDependencies(resolver);
        mDispatcher = resolver.getService(DeeplinkDispatcherService.class);
        mUrlCommandService = resolver.getService(UrlCommandService.class);
    }

    @Override
    public void onServiceStarted() {
        try {
            // Parsing and saving supported schemes (local list from supported_schemes.xml).
            List<SupportedScheme> parsedSchemes = SupportedScheme.parseSupportedSchemes(this, R.xml.supported_schemes);

            // The comma-separated list is built only for the log line, and it keeps a trailing ",
            // ".
            StringBuilder result = new StringBuilder();
            for (SupportedScheme parsedScheme : parsedSchemes) {
                result.append(parsedScheme.getValue()).append(", ");
            }
            LOG.info("Router supports: %s", result.toString());
            mSupportedSchemes.addAll(parsedSchemes);
            // If parsing throws IllegalArgumentException, both collections stay empty and every
            // URI later fails to resolve with zero candidates.
            mMappedSupportedSchemes.putAll(parsedSchemes.stream().collect(Collectors.groupingBy(SupportedScheme::getType, Collectors.toSet())));
        } catch (IllegalArgumentException e) {
            LOG.fail("Failed to parse supported schemes, reason: %s", e);
        }
    }

    @Override
    protected void onRuntimeServicesStarted(ServiceResolver<ApplicationServices.Service> resolver) {
        // Aliases are set now and again on every settings change; both registrations are released
        // when the service stops.
        setAliases();
        disposeWhenStopped(resolver.getService(SDKListenersService.class).register((Listeners.OnSettingsChanged) this::setAliases));
        // Before termination DialAlias is disabled.
        disposeWhenStopped(resolver.getService(ResetService.class).addOnBeforeTerminateListener(this::disableProvisioningAliases));

        // Runs after setAliases, so DialAlias ends up enabled here even when no account is
        // enabled.
        enableProvisioningAliases();
    }

    @Override
    public Map<SupportedScheme.Type, Set<SupportedScheme>> getSupportedSchemes() {
        // Returns a read-only view of the live map, not a copy.
        return Collections.unmodifiableMap(mMappedSupportedSchemes);
    }

    @Override
    public Intent getDeeplinkIntent(final Uri uri) {
        // The router activity is kept out of recents and opens without a transition animation.
        return new Intent(this, RouterActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(uri)
                .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    @Override
    public Set<SupportedScheme> getSupportedSchemes(final SupportedScheme.Type type) {
        return mSupportedSchemes.stream().filter(item -> item.getType() == type).collect(Collectors.toSet());
    }

    @Override
    public SupportedScheme getAnySupportedScheme(final SupportedScheme.Type type) {
        // Returns the first match in parse order, or null when the type has no scheme.
        return mSupportedSchemes.stream().filter(item -> item.getType() == type).findFirst().orElse(null);
    }

    @Override
    public Optional<SupportedScheme> tryResolveUri(Uri uri) {
        if (uri == null) return Optional.empty();

        final String scheme = uri.getScheme();
        if (scheme == null) {
            LOG.error("Can't resolve uri without scheme : %s", uri);
            return Optional.empty();
        }

        // Matching uses case-sensitive String.equals, so a URI with scheme "TEL" does not match an
        // entry "tel".
        final Set<SupportedScheme> candidates = mSupportedSchemes.stream().filter(s -> s.getValue().equals(scheme)).collect(Collectors.toSet());
        switch (candidates.size()) {
            case 1:
                return candidates.stream().findFirst();
            case 0:
                LOG.error("Can't find any supported scheme for uri : %s", uri);
                return Optional.empty();
            default:
                // Several entries with the same scheme value but different types need
                // tryDetectSupportedScheme to choose one from the URI.
                LOG.warning("Found equal schemes (%s) with different use cases, trying to detect actual one for uri : %s", uri.getScheme(), uri);
                final Optional<SupportedScheme> matchedScheme = SupportedScheme.tryDetectSupportedScheme(candidates, uri);
                if (matchedScheme.isEmpty()) {
                    LOG.error("Can't detect uri use case due to scheme clash, scheme : %s; uri : %s", uri.getScheme(), uri);
                }
                return matchedScheme;
        }
    }

    private void setAliases() {
        // MediaAlias follows media messaging support, and DialAlias is enabled while at least one
        // account is enabled.
        Util.enableComponent("cz.dorvezo.softphone.message.MediaAlias", MessageUtil.isMediaMessagingSupported());
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", Instance.Registration.getEnabledAccountIndexes().length > 0);
    }

    private void enableProvisioningAliases() {
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", true);
    }

    private void disableProvisioningAliases() {
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", false);
    }

    @Override
    public boolean tryHandleDeeplink(Context context, Intent intent) {
        Objects.requireNonNull(context, "context is null");
        Objects.requireNonNull(intent, "intent is null");
        final String action = intent.getAction();
        // An intent with no action is treated the same as ACTION_VIEW.
        if (action == null) {
            return dispatchGenericDeeplink(context, intent);
        }
        switch (action) {
            case Intent.ACTION_VIEW:
                return dispatchGenericDeeplink(context, intent);
            case Intent.ACTION_CALL:
            case Intent.ACTION_DIAL:
            case "android.intent.action.CALL_PRIVILEGED":
                return dispatchCallIntent(context, intent);
            default:
                LOG.warning("Router received unsupported intent " + Objects.toString(action, ""));
                return false;
        }
    }

    /**
     * Returns null for a missing URI or one without a scheme-specific part; otherwise the result
     * comes from ParsingUtil.convertToRFC2396.
     */
    private Uri sanitizeDeeplinkUri(Uri uriToSanitize) {
        if (uriToSanitize == null) {
            return null;
        }
        if (uriToSanitize.getSchemeSpecificPart() == null) {
            return null;
        }
        return ParsingUtil.convertToRFC2396(uriToSanitize);
    }

    private boolean dispatchGenericDeeplink(Context context, Intent originalIntent) {
        final Uri uri = sanitizeDeeplinkUri(originalIntent.getData());
        if (uri == null) {
            LOG.warning("Router received invalid uri: %s", originalIntent.getData());
            return false;
        }
        final String scheme = uri.getScheme();
        if (scheme == null) {
            LOG.warning("Router received uri without scheme: %s", uri);
            return false;
        }
        // A URI whose scheme equals this app's package name is treated as a call intent.
        if (scheme.equals(getApplicationContext().getPackageName())) {
            return dispatchCallIntent(context, originalIntent);
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // An http(s) link is rewritten only when the intent resolves to an activity in this
            // package; otherwise it goes to dispatchViewIntent unchanged and needs http or https
            // in the supported list.
            if (canBeResolvedByUs(context, originalIntent)) {
                // An http(s) link handled by this app: its path holds the target scheme and authority.
                final List<String> path = uri.getPathSegments();
                if (path.size() != 2) return false;
                final Uri parsed = new Uri.Builder()
                        .scheme(Uri.decode(path.get(0)))
                        .encodedAuthority(path.get(1))
                        .build();
                // Copying the original intent keeps its action, extras and flags, and only the
                // data is replaced.
                final Intent fixedUp = new Intent(originalIntent).setData(parsed);
                return dispatchViewIntent(context, fixedUp);
            }
        }
        return dispatchViewIntent(context, originalIntent);
    }

    private static boolean canBeResolvedByUs(final Context context, final Intent intent) {
        // With flags 0 this returns the best matching activity, or null when nothing handles the
        // intent.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) return false;
        return context.getPackageName().equals(info.activityInfo.packageName);
    }

    private boolean dispatchCallIntent(Context context, Intent intent) {
        // A number that fails to parse means the intent is not handled.
        TelecomNumber telecomNumber = TelecomNumber.parse(intent.getData());
        if (telecomNumber == null) {
            return false;
        }

        final Optional<DialAction> dialAction = parseDialAction(intent);
        if (dialAction.isEmpty()) {
            LOG.info("Router dispatching phoneNumber: %s", telecomNumber.toString());
        } else {
            LOG.info("Router dispatching phoneNumber: %s, dialAction: %s", telecomNumber.toString(), dialAction.toString());
        }
        // An empty dial action is passed to the dispatcher as null.
        mDispatcher.onPhoneNumber(context, telecomNumber, dialAction.orElse(null));
        return true;
    }

    private boolean dispatchCSC(Context context, Intent intent) {
        CloudAccount cloudAccount = CloudAccount.parse(intent);
        if (cloudAccount == null) {
            return false;
        }
        LOG.info("Router dispatching csc: %s", cloudAccount.toSafeString());
        mDispatcher.onCloudAccount(context, cloudAccount);
        return true;
    }

    private boolean dispatchProvisioning(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }
        String scheme = data.getScheme();
        if (scheme == null) {
            return false;
        }
        // Any scheme ending in "s" is treated as the secure variant.
        boolean httpsScheme = scheme.endsWith("s");
        // The scheme-specific part is parsed and sanitized as the provisioning URI itself.
        Uri provisioning = sanitizeDeeplinkUri(Uri.parse(data.getSchemeSpecificPart()));
        if (provisioning == null) {
            return false;
        }
        LOG.info("Router dispatching provisioning: %s", data.toString());
        mDispatcher.onProvisioning(context, provisioning, httpsScheme);
        return true;
    }

    private boolean dispatchCommand(final Context context, final Intent intent) {
        Uri data = intent.getData();
        if (data == null) return false;
        Optional<UrlCommandService.URLCommand> result = tryParseUrlCommand(data);
        if (result.isEmpty()) return false;
        LOG.info("Router dispatching command: %s", data.toString());
        mDispatcher.onCommand(context, result.get());
        return true;
    }

    private Optional<UrlCommandService.URLCommand> tryParseUrlCommand(final Uri url) {
        try {
            // A missing command service or a parse exception yields empty, so dispatchCommand
            // returns false.
            if (mUrlCommandService == null) return Optional.empty();
            return Optional.ofNullable(mUrlCommandService.parseURLCommand(url));
        } catch (Exception e) {
            // not a valid url-command
        }
        return Optional.empty();
    }

    private boolean dispatchViewIntent(final Context context, final Intent originalIntent) {
        final Optional<SupportedScheme> resolveUri = tryResolveUri(originalIntent.getData());
        if (resolveUri.isEmpty()) {
            return false;
        }

        // Type names differ from handler names: ProvLink goes to provisioning, and Provisioning
        // goes to cloud account parsing.
        switch (resolveUri.get().getType()) {
            case ProvLink:
                return dispatchProvisioning(context, originalIntent);
            case Provisioning:
                return dispatchCSC(context, originalIntent);
            case Call:
                return dispatchCallIntent(context, originalIntent);
            case Command:
                return dispatchCommand(context, originalIntent);
            default:
                return false;
        }
    }

    private boolean isProvisioned() {
        // Readiness is checked first, so getService is never asked for a provisioning service that
        // is not ready yet.
        if (!Embryo.getStartupHandler().getApplicationServices().isServiceReady(ProvisioningService.class)) {
            return false;
        }
        return Embryo.getService(ProvisioningService.class).isProvisioned();
    }

    /**
     * CALL, CALL_PRIVILEGED and the app's own ACTION_CALL imply a voice call; DIAL, VIEW and other
     * actions get none.
     */
    private static Optional<DialAction> getDialActionFallback(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_CALL.equals(action) ||
                "android.intent.action.CALL_PRIVILEGED".equals(action)
                || "cz.dorvezo.softphone.ACTION_CALL".equals(action)) {
            return Optional.of(DialAction.VOICE_CALL);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Precedence: an explicit dialAction query parameter wins, then the action fallback when
     * unprovisioned, then the configured defaultUriDialAction, and finally the action fallback
     * again.
     */
    private Optional<DialAction> parseDialAction(Intent intent) {
        final Uri uri = intent.getData();
        if (uri == null) {
            return getDialActionFallback(intent);
        }
        try {
            // read the dialAction parameter from the scheme-specific part
            final UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(uri.getSchemeSpecificPart());
            final DialAction dialAction;
            if (urlQuerySanitizer.hasParameter("dialAction")) {
                dialAction = DialAction.from(urlQuerySanitizer.getValue("dialAction"));
            } else {
                dialAction = null;
            }

            if (!DialAction.isEmpty(dialAction)) {
                return Optional.of(dialAction);
            }
            if (!isProvisioned()) {
                // app is not yet provisioned, fall back to the intent action
                return getDialActionFallback(intent);
            }
            // Moves the app to the Ready state before the configured default is read; any
            // throwable from here on yields an empty result rather than the action fallback.
            Embryo.getStartupHandler().requireLifecycleUpgrade(StartupLifecycle.State.Ready, new ComponentName(DeeplinkServiceImpl.this, DeeplinkServiceImpl.class));

            final String defaultDialAction = SoftphoneGuiContext.instance().defaultUriDialAction.get();
            if (!TextUtils.isEmpty(defaultDialAction)) {
                return DialAction.fromOptional(defaultDialAction);
            } else {
                return getDialActionFallback(intent);
            }
        } catch (Throwable throwable) {
            // Throwable rather than Exception is caught, so errors also end as an empty dial
            // action.
            LOG.warning("Dial action parsing failed, reason: %s", throwable);
            return Optional.empty();
        }
    }
}
