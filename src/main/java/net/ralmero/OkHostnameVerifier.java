package net.ralmero;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import util.HostUtils;

public final class OkHostnameVerifier implements HostnameVerifier {
  /**
   * Holds no state, so this one instance can be shared.
   */
  public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

  /**
   * Returns the IP address names followed by the DNS names of {@code certificate}.
   */
  public static List<String> allSubjectAltNames(X509Certificate certificate) {
    // IP address entries (type 7) come first and DNS entries (type 2) after them, as the method
    // contract states.
    List<String> altIpaNames = getSubjectAltNamesOfType(certificate, 7);
    List<String> altDnsNames = getSubjectAltNamesOfType(certificate, 2);
    List<String> result = new ArrayList<>(altIpaNames.size() + altDnsNames.size());
    result.addAll(altIpaNames);
    result.addAll(altDnsNames);
    return result;
  }

  /**
   * Returns the subject alt names of the given type (2 = DNS name, 7 = IP address).
   */
  private static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int type) {
    List<String> result = new ArrayList<>();
    try {
      // This returns null when the certificate has no alt-name extension. That case and a parse
      // failure both give an empty list, so nothing matches.
      Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
      if (subjectAltNames == null) {
        return Collections.emptyList();
      }
      for (Object subjectAltName : subjectAltNames) {
        List<?> entry = (List<?>) subjectAltName;
        // Each entry is a [type, value] list. Entries that are short or have a null type or value
        // are skipped instead of failing.
        if (entry != null && entry.size() >= 2) {
          Integer altNameType = (Integer) entry.get(0);
          if (altNameType == null || altNameType != type) {
            continue;
          }
          String altName = (String) entry.get(1);
          if (altName != null) {
            result.add(altName);
          }
        }
      }
      return result;
    } catch (CertificateParsingException e) {
      return Collections.emptyList();
    }
  }

  /**
   * Returns true if {@code certificate} matches {@code ipAddress}.
   */
  private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
    List<String> altNames = getSubjectAltNamesOfType(certificate, 7);
    for (int i = 0, size = altNames.size(); i < size; i++) {
      // This is plain string equality, so "::1" and "0:0:0:0:0:0:0:1" do not match.
      if (ipAddress.equalsIgnoreCase(altNames.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns {@code true} iff {@code certificate} matches {@code hostname}.
   */
  public boolean verifyHostname(String hostname, X509Certificate certificate) {

    // IP literals are checked only against IP entries and names only against DNS entries. Neither
    // falls back to the other or to the subject name.
    return HostUtils.isIpAddress(hostname)
        ? verifyIpAddress(hostname, certificate)
        : verifyDnsNames(hostname, certificate);
  }

  /**
   * Returns true if the certificate's subject alt names match {@code hostname}.
   */
  private boolean verifyDnsNames(String hostname, X509Certificate certificate) {
    // Locale.US keeps case mapping independent of the device locale. matchHostname lowercases the
    // pattern itself.
    hostname = hostname.toLowerCase(Locale.US);
    for (String altName : getSubjectAltNamesOfType(certificate, 2)) {
      if (matchHostname(hostname, altName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if {@code hostname} matches {@code pattern}. The only wildcard accepted is a
   * single "*." at the start of the pattern, and it matches one whole label.
   */
  public boolean matchHostname(String hostname, String pattern) {
    // Basic sanity checks
    if ((hostname == null) || (hostname.length() == 0) || (hostname.startsWith("."))
        || (hostname.endsWith(".."))) {
      // Invalid domain name
      return false;
    }
    if ((pattern == null) || (pattern.length() == 0) || (pattern.startsWith("."))
        || (pattern.endsWith(".."))) {
      // Invalid pattern/domain name
      return false;
    }

    // Normalize hostname and pattern by turning them into absolute domain names if they are not
    // yet absolute.
    if (!hostname.endsWith(".")) {
      // The trailing dot makes "a.com" and "a.com." compare equal.
      hostname += ".";
    }
    if (!pattern.endsWith(".")) {
      pattern += ".";
    }

    // hostname and pattern are now absolute domain names.
    pattern = pattern.toLowerCase(Locale.US);
    // pattern is now in lower case -- domain names are case-insensitive.

    if (!pattern.contains("*")) {
      // Pattern does not contain a wildcard. Hostname and pattern must match exactly.
      return hostname.equals(pattern);
    }
    // Pattern contains a wildcard.

    // The only wildcard permitted is the leftmost character of the leftmost label,
    // e.g. *.company.com is allowed but a*b.company.com and *abc.company.com are not.

    if (!pattern.startsWith("*.")) {
      // Wildcard is not in the left-most label.
      // Treat as non-match.
      return false;
    }
    // Pattern is now verified to start with '*.'.

    if (pattern.indexOf('*', 1) != -1) {
      // Multiple wildcards are not allowed.
      return false;
    }

    if (hostname.length() < pattern.length()) {
      // Hostname must be as least as long as the pattern because of the leftmost-label match.
      return false;
    }

    if ("*.".equals(pattern)) {
      // Pattern '*.' alone is not allowed.
      return false;
    }

    // Check that 1) hostname ends with pattern, and
    // 2) the match in hostname begins at a label boundary.

    String suffix = pattern.substring(1);
    // The suffix keeps its leading dot (".foobar.com."), so "xfoobar.com." cannot match. For
    // "abc.foobar.com." (15 chars) the label ends at index 15-12-1=2, and no dot in 0..2 means
    // exactly one label.
    if (!hostname.endsWith(suffix)) {
      return false;
    }

    // The hostname ends with the pattern's suffix. The part of the hostname in front of the
    // suffix must be a single label (contain no dots), so that the wildcard matches exactly
    // one full label.
    //
    // For example, with pattern '*.foobar.com.' the hostname 'abc.foobar.com.' matches, but
    // 'sub.abc.foobar.com.' does not.

    return hostname.lastIndexOf('.', hostname.length() - suffix.length() - 1) == -1;
  }

  @Override public boolean verify(String host, SSLSession session) {
    try {
      // Only the leaf certificate at index 0 is checked. An unverified peer throws an SSLException
      // subclass, which is reported as no match.
      return verifyHostname(host, (X509Certificate) session.getPeerCertificates()[0]);
    } catch (SSLException e) {
      return false;
    }
  }

  /**
   * Private, so INSTANCE is the only instance.
   */
  private OkHostnameVerifier() {
  }
}
