/*
 * Turns input from three sources into one CloudAccount and sends each through logIn: the typed
 * form, the camera scanner and incoming intents from links or NFC tags. logIn copies the account
 * into the form fields, disables the login button and starts an InitialDownloader. Its result
 * comes back to onDownloadFinished. On failure the form is re-enabled and the log button is
 * offered; on success the provisioning is stored at once, or first the theme is fetched behind a
 * dialog that cannot be cancelled. mDownloader keeps the latest downloader so that showLog can
 * read the log of a failed attempt.
 */
package cz.dorvezo.cloudsoftphone;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.databinding.CloudLinksBinding;
import cz.dorvezo.cloudsoftphone.databinding.ThemeDownloadBinding;
import cz.dorvezo.cloudsoftphone.nfc.NfcTagParser;
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenService;
import cz.dorvezo.deeplink.ActivityRouterService;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.Routes;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.forms.activity.mvxview.LogPresenter;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;

import java.util.List;

/**
 * Logs a new user in: the cloud ID, user name and password typed in, scanned from a QR code or
 * handed over by a link or an NFC tag are downloaded by {@link InitialDownloader}; with the
 * provisioning stored (and the provider's theme, when it has one), the app starts and the welcome
 * wizard follows.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class LoginActivity extends Activity {
    private EditText mCloudId;
    private EditText mUsername;
    private EditText mPassword;
    private Button mLogin;
    private ProgressBar mProgress;
    private TextView mError;
    private Button mShowLog;
    /**
     * The downloader of the latest attempt. It is replaced on each logIn and handed by showLog to
     * the error log provider.
     */
    private InitialDownloader mDownloader;
    private ActivityResultLauncher<Void> mQrScanner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        mCloudId = findViewById(R.id.login_cloud_id);
        mUsername = findViewById(R.id.login_username);
        mPassword = findViewById(R.id.login_password);
        mLogin = findViewById(R.id.login_button);
        mProgress = findViewById(R.id.login_progress);
        mError = findViewById(R.id.login_error);
        mShowLog = findViewById(R.id.login_show_log);

        mLogin.setOnClickListener(v -> login());
        mShowLog.setOnClickListener(v -> showLog());
        // Registered in onCreate, because AndroidX requires result launchers to be registered
        // before the activity starts. The scan button launches it only once the camera permission
        // is granted, and the scanned codes come back to onQrCodes.
        mQrScanner = registerForActivityResult(new QRCodeActivity.Contract(), this::onQrCodes);
        findViewById(R.id.login_scan).setOnClickListener(v -> Permission.fromStrings(Manifest.permission.CAMERA).request(result -> {
            if (result.allGranted()) {
                mQrScanner.launch(null);
            }
        }));
        setUpLinks(CloudLinksBinding.bind(findViewById(R.id.links)));

        // Only a fresh start handles the launching intent, so a recreated activity does not log in
        // again with the same intent. Later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void setUpLinks(CloudLinksBinding links) {
        final InitialScreen initialScreen = getService(InitialScreenService.class).getInitialScreen();
        setUpLink(links.link1, initialScreen.link1Title, initialScreen.link1Url);
        setUpLink(links.link2, initialScreen.link2Title, initialScreen.link2Url);
        setUpLink(links.linkPrivacyPolicy, getString(R.string.privacy_policy), getString(R.string.privacy_policy_link));
    }

    private void setUpLink(TextView link, String title, String url) {
        // A link with an empty or null URL is hidden. Its title and click listener are still set,
        // but a GONE view cannot be tapped.
        link.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        link.setText(title);
        link.setOnClickListener(v -> Util.openUrl(this, url));
    }

    /**
     * Logs in with the cloud account of a link (or of the reset that came before) or of an NFC tag.
     */
    private void handleIntent(Intent intent) {
        CloudAccount account = null;
        // A router intent carries the account as a parcelable extra under the same key as its
        // action. Any other intent is tried as an NFC tag, and when a tag holds several accounts
        // only the first is used.
        if (Routes.ROUTER_ACTION_CLOUD_ACCOUNT.equals(intent.getAction())) {
            account = intent.getParcelableExtra(Routes.ROUTER_ACTION_CLOUD_ACCOUNT);
        } else {
            final List<CloudAccount> tagAccounts = NfcTagParser.parseIntent(intent);
            if (!tagAccounts.isEmpty()) {
                account = tagAccounts.get(0);
            }
        }
        if (account != null) {
            logIn(account);
        }
    }

    private void login() {
        final String cloudId = mCloudId.getText().toString().trim();
        // The cloud ID is trimmed before the check, so a field of spaces counts as missing. User
        // name and password are not trimmed.
        if (cloudId.isEmpty()) {
            mCloudId.setError(getString(R.string.login_cloud_id_missing));
            return;
        }
        final String username = emptyToNull(mUsername);
        final String password = emptyToNull(mPassword);
        // A password without a user name is refused, while a user name alone, or neither, is
        // accepted. For example, a cloud ID alone gives new CloudAccount(id, null, null).
        if (username == null && password != null) {
            mUsername.setError(getString(R.string.login_username_missing));
            return;
        }
        final CloudAccount account;
        // The constructor reports a malformed cloud ID with IllegalArgumentException, and the
        // error is shown on the cloud ID field.
        try {
            account = new CloudAccount(cloudId, username, password);
        } catch (IllegalArgumentException e) {
            mCloudId.setError(getString(R.string.login_cloud_id_invalid));
            return;
        }
        logIn(account);
    }

    @Nullable
    private static String emptyToNull(EditText field) {
        final String text = field.getText().toString();
        // An empty field becomes null, so CloudAccount sees absent credentials rather than empty
        // strings. Whitespace is kept as typed.
        return text.isEmpty() ? null : text;
    }

    private void onQrCodes(@Nullable List<String> codes) {
        // A null list and an empty list both mean the scan gave nothing.
        if (codes == null || codes.isEmpty()) {
            return;
        }
        // Several codes are joined without a separator before trimming, so ["ab", "cd "] gives
        // "abcd".
        final String code = TextUtils.join("", codes).trim();
        // a cloud-account link, or the account alone
        final boolean isLink = getService(DeeplinkService.class).tryResolveUri(Uri.parse(code))
                .filter(scheme -> scheme.getType() == SupportedScheme.Type.Provisioning)
                .isPresent();
        // Only a URI that the deeplink service resolves to a Provisioning scheme is parsed as a
        // link. Anything else, including URIs of other schemes, goes to parseRaw. A null result
        // from either parser shows the invalid-code toast.
        final CloudAccount account = isLink ? CloudAccount.parse(code) : CloudAccount.parseRaw(code);
        if (account == null) {
            ToastUtil.longToast(R.string.invalid_qr_code);
            return;
        }
        logIn(account);
    }

    private void logIn(CloudAccount account) {
        // The form is refilled from the account, so after a failed attempt its values are ready to
        // edit and retry. Missing credentials become empty fields.
        mCloudId.setText(account.getFullCloudId());
        mUsername.setText(account.hasUsername() ? account.getUsername() : "");
        mPassword.setText(account.hasPassword() ? account.getPassword() : "");
        mError.setVisibility(View.GONE);
        mShowLog.setVisibility(View.GONE);
        // Disables the login button while the download runs. Scans and intents can still reach
        // logIn, and each one replaces mDownloader.
        setWorking(true);
        mDownloader = new InitialDownloader(account);
        mDownloader.start(this::onDownloadFinished);
    }

    private void setWorking(boolean working) {
        mProgress.setVisibility(working ? View.VISIBLE : View.GONE);
        mLogin.setEnabled(!working);
    }

    private void onDownloadFinished(@Nullable Xml provisioning, @Nullable String error) {
        // The callback can arrive after the activity has started finishing; in that case no view
        // is touched.
        if (isFinishing()) {
            return;
        }
        // A null provisioning means the download failed. The error text is formatted into
        // login_failed, and the log button is shown.
        if (provisioning == null) {
            setWorking(false);
            mError.setText(getString(R.string.login_failed, error));
            mError.setVisibility(View.VISIBLE);
            mShowLog.setVisibility(View.VISIBLE);
            return;
        }
        // Reads the provisioning child named by the context's themeUrl setting. An empty or absent
        // value means there is no theme to fetch.
        final String themeUrl = provisioning.getChildValue(CloudphoneContext.instance().themeUrl.name);
        if (TextUtils.isEmpty(themeUrl)) {
            onProvisioned(provisioning);
        } else {
            downloadTheme(provisioning, themeUrl);
        }
    }

    private void downloadTheme(Xml provisioning, String themeUrl) {
        final ThemeDownloadBinding binding = ThemeDownloadBinding.inflate(getLayoutInflater());
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.theme_download_title)
                .setView(binding.getRoot())
                .setCancelable(false)
                .show();
        final ThemeDownloader downloader = new ThemeDownloader();
        downloader.setProgressCallback(binding.status::setProgress);
        // The completed flag is not checked, so onProvisioned runs whether or not the theme
        // download finished.
        downloader.setCompletionCallback(completed -> {
            dialog.dismiss();
            onProvisioned(provisioning);
        });
        final String themeId = provisioning.getChildValue(CloudphoneContext.instance().themeId.name);
        // A missing theme ID becomes 0; otherwise it is parsed after trimming, so " 12" gives 12.
        downloader.downloadTheme(themeUrl, TextUtils.isEmpty(themeId) ? 0 : Integer.parseInt(themeId.trim()));
    }

    private void onProvisioned(Xml provisioning) {
        // Stores the provisioning first, then opens the welcome wizard. finish removes the login
        // screen from the back stack.
        getService(ProvisioningService.class).onProvisioned(null, provisioning);
        startActivity(getService(ActivityRouterService.class).intentFor(ActivityRouterService.Route.WelcomeWizard.INSTANCE));
        finish();
    }

    private void showLog() {
        // The provider is built from the last downloader, which belongs to the failed attempt.
        // Only the first log entry returned is shown.
        final LogPresenter presenter = new LogPresenter(this, new LoginErrorLogProvider(mDownloader));
        presenter.getLogs().observe(this, logs -> {
            if (!logs.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.login_log_title)
                        .setMessage(logs.get(0).getData())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
        // The observer is attached before loading starts, so the loaded logs reach the dialog.
        presenter.loadLogs();
    }
}
