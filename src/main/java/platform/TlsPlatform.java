/*
 * Supplies one shared TlsPlatform whose cleaner trims a server's certificate list, leaf first, to
 * a verified path that ends at a certificate the trust manager accepts. Signers are matched first
 * by issuer name and then by signature, with trusted issuers tried before the server's own
 * certificates.
 */
package platform;

import net.ralmero.CertificateCleaner;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

/** The TLS platform that the library's parts are built from. */
public class TlsPlatform {
    private static final TlsPlatform PLATFORM = new TlsPlatform();

    public static TlsPlatform get() {
        return PLATFORM;
    }

    public CertificateCleaner buildCertificateCleaner(X509TrustManager trustManager) {
        return new ChainCleaner(trustManager);
    }

    /**
     * Follows the chain from the leaf, each certificate to the one that signed it, until a
     * certificate that the trust manager trusts, and drops the certificates off that path.
     */
    private static final class ChainCleaner extends CertificateCleaner {
        /**
         * Caps the search at nine rounds: a leaf followed by nine intermediates fails with
         * Certificate chain too long: 10, even if a trusted CA signed the ninth.
         */
        private static final int MAX_SIGNERS = 9;
        private final X509TrustManager trustManager;

        ChainCleaner(X509TrustManager trustManager) {
            this.trustManager = trustManager;
        }

        @Override
        public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
            // A copy, so the caller's list is untouched; each signer is removed from it once used,
            // so none is added twice.
            List<Certificate> rest = new ArrayList<>(chain);
            List<Certificate> result = new ArrayList<>();
            // The leaf always heads the result; an empty chain throws IndexOutOfBoundsException
            // here.
            result.add(rest.remove(0));
            List<X509Certificate> trusted = Arrays.asList(trustManager.getAcceptedIssuers());
            next:
            for (int i = 0; i < MAX_SIGNERS; i++) {
                X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
                // Certificate.equals compares encoded forms, so a chain certificate identical to a
                // trusted one ends the path without adding a CA.
                if (trusted.contains(toVerify)) {
                    return result;
                }
                // Trusted issuers are tried before the server's certificates, so a trusted signer
                // replaces whatever the server sent above this point.
                for (X509Certificate ca : trusted) {
                    if (signedBy(toVerify, ca)) {
                        result.add(ca);
                        return result;
                    }
                }
                for (Iterator<Certificate> it = rest.iterator(); it.hasNext(); ) {
                    X509Certificate signer = (X509Certificate) it.next();
                    if (signedBy(toVerify, signer)) {
                        it.remove();
                        result.add(signer);
                        continue next;
                    }
                }
                throw new SSLPeerUnverifiedException("No trusted certificate signed " + toVerify.getSubjectX500Principal());
            }
            throw new SSLPeerUnverifiedException("Certificate chain too long: " + result.size());
        }

        private static boolean signedBy(X509Certificate certificate, X509Certificate signer) {
            // The name check cheaply filters candidates before the signature check; any
            // GeneralSecurityException from verify, such as a bad signature or an unsupported
            // algorithm, counts as not signed.
            if (!certificate.getIssuerX500Principal().equals(signer.getSubjectX500Principal())) {
                return false;
            }
            try {
                certificate.verify(signer.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }
}
