package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;

public class ThemeDownloader extends Pointer implements Certificate.CertificateExceptionListener {

    protected ProgressCallback mProgressCallback;
    protected CompletionCallback mCompletionCallback;
    protected Certificate.VerificationFailedListener mCertificateListener;

    public ThemeDownloader() {
        construct();
    }

    @Override
    @JNI
    public native void addCertificateException(String host, String reason);

    @JNI
    public native void downloadTheme(String url, int themeId);

    @JNI
    public native void cancel();

    @JNI
    private native void construct();

    @JNI
    private void onDownloadComplete(boolean completed) {
        if (mCompletionCallback != null)
            mCompletionCallback.onDownloadComplete(completed);
    }

    @JNI
    private void onDownloadProgress(int progress) {
        if (mProgressCallback != null)
            mProgressCallback.onDownloadProgress(progress);
    }

    @JNI
    public void onCertificateVerificationFailed(String hostname, String algorithm) {
        if (mCertificateListener != null)
            mCertificateListener.onCertificateVerificationFailed(this, hostname, algorithm);
    }

    public void setCompletionCallback(CompletionCallback completionCallback) {
        mCompletionCallback = completionCallback;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        mProgressCallback = progressCallback;
    }

    public void setCertificateListener(Certificate.VerificationFailedListener listener) {
        mCertificateListener = listener;
    }

    public interface ProgressCallback {
        void onDownloadProgress(int progress);
    }

    public interface CompletionCallback {
        void onDownloadComplete(boolean completed);
    }
}
