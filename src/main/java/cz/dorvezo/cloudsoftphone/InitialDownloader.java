/*
 * Posts the account's credentials as a form on a worker thread and parses the XML answer. It then
 * sets the credentials on each account element and the cloud ID on the root, and saves the result
 * to the app's private data directory. The result or the error reaches the listener through
 * AndroidUtil.handler. start reads the URL, user agent and target file on the calling thread
 * before the worker begins. Every step also appends a line to a shared buffer, which getLog can
 * read at any time, including after a failure.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.libsoftphone.internal.GlobalComponentStateObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads the provisioning of a cloud account: it posts the cloud ID, user name and password to
 * the provisioning server (the setting {@link CloudphoneContext#provisioningUrl}) and stores the
 * answer where {@code CloudphoneProvisioningServiceImpl} reads it. The answer's root holds the
 * settings and the {@code account} elements; the cloud ID is kept as the setting {@code provCode}
 * and the credentials in each account. While it works, the app doesn't count as provisioned.
 */
public class InitialDownloader {
    private static final Log LOG = new Log(InitialDownloader.class);
    /** the file CloudphoneProvisioningServiceImpl reads */
    private static final String PROVISIONING_FILE_NAME = "provisioning.xml";

    public interface Listener {
        /**
         * @param provisioning the stored provisioning, or null when the download failed
         * @param error        why it failed
         */
        void onDownloadFinished(@Nullable Xml provisioning, @Nullable String error);
    }

    private final CloudAccount mAccount;
    /**
     * A StringBuffer, because the worker thread appends while getLog may read it from another
     * thread, and its methods are synchronized.
     */
    private final StringBuffer mLog = new StringBuffer();

    public InitialDownloader(CloudAccount account) {
        mAccount = account;
    }

    /**
     * @return what happened during the download
     */
    public String getLog() {
        return mLog.toString();
    }

    public void start(Listener listener) {
        final String url = CloudphoneContext.instance().provisioningUrl.get();
        final String userAgent = CloudphoneContext.instance().getUserAgent();
        final File target = new File(AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE), PROVISIONING_FILE_NAME);
        // The returned handle is completed on the handler's thread just before the listener runs,
        // so the component stays registered during the whole download and save.
        final GlobalComponentStateObserver.Completed active =
                GlobalComponentStateObserver.getInstance().registerComponent(InitialDownloader.class);
        new Thread(() -> {
            Xml provisioning = null;
            String error = null;
            try {
                provisioning = download(url, userAgent);
                provisioning.save(target);
                log("Provisioning stored");
            } catch (IOException e) {
                error = e.getMessage();
                log("Download failed: " + e);
            }
            // A download that succeeded but failed to save still reports null, with the save's
            // message as the reason.
            final Xml result = error == null ? provisioning : null;
            final String reason = error;
            // The listener runs on the handler's thread, not on the worker.
            AndroidUtil.handler.post(() -> {
                active.complete();
                listener.onDownloadFinished(result, reason);
            });
        }, "InitialDownloader").start();
    }

    private Xml download(String url, String userAgent) throws IOException {
        log("POST " + url + " for " + mAccount.toSafeString());
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("User-Agent", userAgent);
        // Uri.Builder percent-encodes each value, and getEncodedQuery gives the form body, e.g.
        // cloud_id=a%20b&cloud_username=u.
        final Uri.Builder form = new Uri.Builder().appendQueryParameter("cloud_id", mAccount.getFullCloudId());
        // The user name and password fields are sent only when the account has them.
        if (mAccount.hasUsername()) {
            form.appendQueryParameter("cloud_username", mAccount.getUsername());
        }
        if (mAccount.hasPassword()) {
            form.appendQueryParameter("cloud_password", mAccount.getPassword());
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and reads the status line. Any status but 200 fails
        // the download.
        final int status = connection.getResponseCode();
        log("HTTP " + status + " " + connection.getResponseMessage());
        if (status != HttpURLConnection.HTTP_OK) {
            // Falls back to the bare code, e.g. "HTTP 503", when the server gives no reason
            // phrase.
            throw new IOException(connection.getResponseMessage() != null ? connection.getResponseMessage() : "HTTP " + status);
        }
        final Xml provisioning;
        try (InputStream in = connection.getInputStream()) {
            provisioning = Xml.parse(in);
        } catch (Exception e) {
            throw new IOException("Invalid provisioning", e);
        }
        int accounts = 0;
        // Only the root's direct children named account are counted and get the credentials.
        for (Xml account : provisioning.getChildren()) {
            if ("account".equals(account.getName())) {
                accounts++;
                if (mAccount.hasUsername()) {
                    account.replaceChild("cloud_username", mAccount.getUsername());
                }
                if (mAccount.hasPassword()) {
                    account.replaceChild("cloud_password", mAccount.getPassword());
                }
            }
        }
        log("Received " + accounts + " account(s)");
        // Even a 200 answer fails when it holds no account element.
        if (accounts == 0) {
            throw new IOException("No account in the provisioning");
        }
        // The cloud ID is set on the root after the accounts, so it is stored as a setting.
        provisioning.replaceChild("provCode", mAccount.getFullCloudId());
        return provisioning;
    }

    private void log(String line) {
        LOG.info(line);
        mLog.append(line).append('\n');
    }
}
