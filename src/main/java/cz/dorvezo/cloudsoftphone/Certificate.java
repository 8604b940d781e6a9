package cz.dorvezo.cloudsoftphone;

/**
 * The certificate prompts of downloads: a server whose certificate failed verification, and the
 * user's exception for it.
 */
public final class Certificate {
    /**
     * Only holds the listener interfaces, so it is never instantiated.
     */
    private Certificate() {
    }

    public interface CertificateExceptionListener {
        /**
         * Trusts the host's certificate despite the failed verification.
         */
        void addCertificateException(String host, String reason);
    }

    public interface VerificationFailedListener {
        void onCertificateVerificationFailed(Object sender, String host, String algorithm);
    }
}
