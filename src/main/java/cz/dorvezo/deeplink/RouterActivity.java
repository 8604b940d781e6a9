/*
 * Runs as a UI-less trampoline activity: it passes the launching intent to DeeplinkService and
 * finishes immediately. A boolean extra stamped on the intent keeps the same intent from being
 * handled twice, whether it arrives through onCreate or onNewIntent.
 */
package cz.dorvezo.deeplink;

import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;

/**
 * Declares that the startup lifecycle must reach UIReady before this activity's logic runs.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.UIReady)
public class RouterActivity extends Activity {
    private static final Log LOG = new Log(RouterActivity.class);
    private static final String EXTRA_INTENT_PROCESSED = "cz.dorvezo.softphone.INTENT_PROCESSED";

    private DeeplinkService mDeeplinkService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onNewIntent is called, because that method dereferences this field.
        mDeeplinkService = getService(DeeplinkService.class);

        Intent intent = getIntent();

        if (intent != null) {
            // The launch intent goes through onNewIntent so that both entry paths share the
            // processed-marker check.
            onNewIntent(intent);
        }

        // The activity always finishes, whether or not the deeplink was handled.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent that already carries the marker is ignored. The marker is set before dispatch,
        // so a failed dispatch is not retried either.
        if (intent.getBooleanExtra(EXTRA_INTENT_PROCESSED, false)) {
            return;
        }

        intent.putExtra(EXTRA_INTENT_PROCESSED, true);

        if (!mDeeplinkService.tryHandleDeeplink(this, intent)) {
            LOG.warning("Router failed to handle deeplink " + intent);
        }
    }
}
