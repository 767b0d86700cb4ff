/*
 * Tests a hostname verifier and a certificate cleaner using certificates that Bouncy Castle builds
 * at run time and signs with fresh EC keys, so no key or certificate files are needed. The SSL
 * session and the trust manager are dynamic proxies that return one fixed array from every method,
 * so a single certificate array supplies the peer chain or the trusted issuers. The tests share
 * only the static verifier.
 */
package net.ralmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class TlsTest {
    private static final OkHostnameVerifier VERIFIER = OkHostnameVerifier.INSTANCE;

    /** A certificate for subject, signed by issuerKeys under the issuer's name, with these alt names. */
    private static X509Certificate certificate(String subject, KeyPair keys, String issuer, KeyPair issuerKeys,
            GeneralName... altNames) throws Exception {
        // The current time serves as both the serial number and the centre of the validity window,
        // which starts a minute back and ends an hour on, so the certificate is valid as soon as
        // it is made.
        long now = System.currentTimeMillis();
        // Names carry only a CN, so a chain links by name and signature alone; giving equal
        // subject and issuer with the same key pair makes the certificate self-signed.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 3600000), new X500Name("CN=" + subject),
                keys.getPublic());
        // The extension is non-critical and is left out entirely when no alternative names are
        // given, as for the chain certificates.
        if (altNames.length > 0) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altNames));
        }
        // The signature uses the issuer's private key, and SHA256withECDSA fits the EC keys from
        // keys().
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
    }

    private static KeyPair keys() throws Exception {
        return KeyPairGenerator.getInstance("EC").generateKeyPair();
    }

    /**
     * Every call on the proxy returns the same answer, whatever the method or arguments; under the
     * Proxy rules, calling a method whose return type cannot hold that answer throws
     * ClassCastException.
     */
    private static <T> T proxy(Class<T> type, Object answer) {
        return type.cast(Proxy.newProxyInstance(TlsTest.class.getClassLoader(), new Class<?>[] {type},
                (instance, method, args) -> answer));
    }

    @Test
    public void verifyMatchesDnsNamesWildcardsAndIpAddresses() throws Exception {
        KeyPair keys = keys();
        X509Certificate server = certificate("server", keys, "server", keys,
                new GeneralName(GeneralName.dNSName, "www.example.com"),
                new GeneralName(GeneralName.dNSName, "*.example.org"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        // The session answers getPeerCertificates with the self-signed server certificate.
        SSLSession session = proxy(SSLSession.class, new Certificate[] {server});
        assertTrue(VERIFIER.verify("www.example.com", session));
        // Exact DNS names match, and a name the certificate does not list is refused.
        assertFalse(VERIFIER.verify("mail.example.com", session));
        assertTrue(VERIFIER.verify("shop.example.org", session));
        // The wildcard stands for exactly one label, so it covers shop.example.org but not
        // a.shop.example.org.
        assertFalse(VERIFIER.verify("a.shop.example.org", session));
        // The iPAddress entry matches only that exact address.
        assertTrue(VERIFIER.verify("127.0.0.1", session));
        assertFalse(VERIFIER.verify("127.0.0.2", session));
    }

    @Test
    public void matchHostnameRules() {
        assertTrue(VERIFIER.matchHostname("a.foo.com", "*.foo.com"));
        // A wildcard needs a label to replace, so it does not match the bare domain.
        assertFalse(VERIFIER.matchHostname("foo.com", "*.foo.com"));
        // A wildcard inside a label, several wildcards, or a wildcard with nothing after its dot
        // are all refused.
        assertFalse(VERIFIER.matchHostname("a.foo.com", "a*.foo.com"));
        assertFalse(VERIFIER.matchHostname("a.foo.com", "*.*.com"));
        assertFalse(VERIFIER.matchHostname("com", "*."));
        // Matching ignores case, and a single trailing dot on the host is accepted, but two are
        // not.
        assertTrue(VERIFIER.matchHostname("www.foo.com", "WWW.Foo.COM"));
        assertTrue(VERIFIER.matchHostname("www.foo.com.", "www.foo.com"));
        assertFalse(VERIFIER.matchHostname("www.foo.com..", "www.foo.com"));
    }

    @Test
    public void cleanFollowsTheSignersToATrustedCertificate() throws Exception {
        KeyPair rootKeys = keys();
        KeyPair intermediateKeys = keys();
        KeyPair leafKeys = keys();
        KeyPair otherKeys = keys();
        // root signs intermediate, which signs leaf; other is self-signed and unrelated to them.
        X509Certificate root = certificate("root", rootKeys, "root", rootKeys);
        X509Certificate intermediate = certificate("intermediate", intermediateKeys, "root", rootKeys);
        X509Certificate leaf = certificate("leaf", leafKeys, "intermediate", intermediateKeys);
        X509Certificate other = certificate("other", otherKeys, "other", otherKeys);
        // The trust manager answers getAcceptedIssuers with root alone.
        CertificateCleaner cleaner = CertificateCleaner.get(proxy(X509TrustManager.class, new X509Certificate[] {root}));
        // Starting from leaf, the result follows the signers in order, drops the unrelated
        // certificate, and ends at the trusted root.
        assertEquals(Arrays.asList(leaf, intermediate, root),
                cleaner.clean(Arrays.asList(leaf, other, intermediate, root), "leaf"));
        try {
            // When only other is trusted, the chain never reaches a trusted certificate, so clean
            // must throw; fail() runs if it returns instead.
            CertificateCleaner.get(proxy(X509TrustManager.class, new X509Certificate[] {other}))
                    .clean(Arrays.asList(leaf, intermediate, root), "leaf");
            fail();
        } catch (SSLPeerUnverifiedException expected) {
            // no trusted certificate on the path
        }
    }
}
