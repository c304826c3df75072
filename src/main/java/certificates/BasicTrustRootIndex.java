/*
 * Indexes a fixed set of CA certificates by subject name so that the issuer of a certificate can
 * be found. The lookup takes the certificate's issuer name and then tries each candidate's public
 * key until a signature check passes. The map is built once in the constructor and is not changed
 * afterwards, and equality and hashing depend only on it.
 */
package certificates;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import runtime.NullChecks;

public final class BasicTrustRootIndex implements TrustRootIndex {
    /**
     * Insertion-ordered map from subject name to the certificates with that subject; several CAs
     * can share a subject, so each value is a set kept in the order given.
     */
    private final Map<X500Principal, Set<X509Certificate>> subjectToCerts;

    public BasicTrustRootIndex(X509Certificate... caCerts) {
        NullChecks.checkParameter(caCerts, "caCerts");
        Map<X500Principal, Set<X509Certificate>> subjectToCerts = new LinkedHashMap<>();
        for (X509Certificate x509Certificate : caCerts) {
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            NullChecks.checkExpression(subjectX500Principal, "caCert.subjectX500Principal");
            // Certificates with the same subject are grouped, and a certificate passed twice is
            // kept once by the set.
            Set<X509Certificate> certs = subjectToCerts.get(subjectX500Principal);
            if (certs == null) {
                certs = new LinkedHashSet<>();
                subjectToCerts.put(subjectX500Principal, certs);
            }
            certs.add(x509Certificate);
        }
        this.subjectToCerts = subjectToCerts;
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        NullChecks.checkParameter(cert, "cert");
        Set<X509Certificate> candidates = this.subjectToCerts.get(cert.getIssuerX500Principal());
        if (candidates == null) {
            return null;
        }
        // Candidates are tried in insertion order and verify throws on a mismatch, so the first
        // key that verifies wins; null comes back when none verifies or no CA has the issuer's
        // name.
        for (X509Certificate x509Certificate : candidates) {
            try {
                cert.verify(x509Certificate.getPublicKey());
                return x509Certificate;
            } catch (Exception e) {
                // Continue checking the next cert
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof BasicTrustRootIndex && NullChecks.areEqual(((BasicTrustRootIndex) obj).subjectToCerts, this.subjectToCerts));
    }

    @Override
    public int hashCode() {
        return this.subjectToCerts.hashCode();
    }
}
