/*
 * Defines the persistent application service that turns incoming intents and URIs into handled
 * deeplinks. It resolves a URI to a SupportedScheme, lists supported schemes grouped by type, and
 * builds or handles deeplink intents.
 */
package cz.dorvezo.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
public interface DeeplinkService extends ApplicationServices.Service {
    String ACTION_CALL_SOFTPHONE = "cz.dorvezo.softphone.ACTION_CALL";

    String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

    Intent getDeeplinkIntent(Uri resolvedUri);

    /**
     * Returns whether the intent was handled; RouterActivity logs a warning when this returns
     * false.
     */
    boolean tryHandleDeeplink(Context context, Intent intent);

    Map<SupportedScheme.Type, Set<SupportedScheme>> getSupportedSchemes();

    Set<SupportedScheme> getSupportedSchemes(SupportedScheme.Type onlyType);

    SupportedScheme getAnySupportedScheme(SupportedScheme.Type type);

    Optional<SupportedScheme> tryResolveUri(Uri uri);
}
