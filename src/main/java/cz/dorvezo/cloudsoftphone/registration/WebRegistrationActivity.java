/*
 * Does one of two things. It forwards a cloud account passed in the intent to the login screen, or
 * it shows a web view that loads the registration address from the initial-screen service. While a
 * page loads, a progress bar is shown. The forwarding intent uses the same router key as both
 * action and extra name, so the login screen receives the account the same way this activity does.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.browser.BrowserClient;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.databinding.WebRegistrationBinding;
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenService;
import cz.dorvezo.deeplink.Routes;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;

/**
 * Registers a new user on the provider's web page. The page ends in a cloud-account link, which
 * comes back here through the deep-link router; the login screen then logs in with it.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class WebRegistrationActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the intent carries an account, no layout is built and the activity only hands the
        // account on.
        final CloudAccount account = getIntent().getParcelableExtra(Routes.ROUTER_ACTION_CLOUD_ACCOUNT);
        if (account != null) {
            logIn(account);
            return;
        }
        final WebRegistrationBinding binding = WebRegistrationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        final BrowserClient client = new BrowserClient(this);
        client.setOnPageChangeListener(new BrowserClient.OnPageChangeListener() {
            @Override
            public void onPageStarted() {
                binding.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished() {
                binding.progressBar.setVisibility(View.GONE);
            }
        });
        // The client is set before loading so that the first page's start and finish already reach
        // the progress bar.
        binding.webView.setWebViewClient(client);
        binding.webView.loadUrl(getService(InitialScreenService.class).getInitialScreen().webRegistrationUrl);
    }

    private void logIn(CloudAccount account) {
        startActivity(new Intent(this, LoginActivity.class)
                .setAction(Routes.ROUTER_ACTION_CLOUD_ACCOUNT)
                .putExtra(Routes.ROUTER_ACTION_CLOUD_ACCOUNT, account));
        // Finishing removes this screen from the back stack, so going back from login does not
        // return to registration.
        finish();
    }
}
