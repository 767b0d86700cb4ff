/*
 * Abstract hook that trims a peer certificate chain for a hostname; get asks the current
 * TlsPlatform to build an implementation bound to the given trust manager.
 */
package net.ralmero;

import platform.TlsPlatform;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertificateCleaner {

  public static CertificateCleaner get(X509TrustManager trustManager) {
    return TlsPlatform.get()
        .buildCertificateCleaner(trustManager);
  }

  public abstract List<Certificate> clean(List<Certificate> chain, String hostname)
      throws SSLPeerUnverifiedException;
}
