/*
 * Abstract base for objects that turn a certificate chain presented for a hostname into a cleaned
 * list. The companion's get does not choose an implementation itself: it asks the current TLS
 * platform to build one for the given trust manager.
 */
package certificates;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import platform.TlsPlatform;

import runtime.ConstructorMarker;
import runtime.NullChecks;

public abstract class CertificateChainCleaner {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }

        public final CertificateChainCleaner get(X509TrustManager trustManager) {
            NullChecks.checkParameter(trustManager, "trustManager");
            return TlsPlatform.Companion.get().buildCertificateChainCleaner(trustManager);
        }
    }

    public abstract List<Certificate> clean(List<? extends Certificate> chain, String hostname);
}
