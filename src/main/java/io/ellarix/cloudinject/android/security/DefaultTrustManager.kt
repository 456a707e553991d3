package io.ellarix.cloudinject.android.security

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal object DefaultTrustManager : X509TrustManager {

    /**
     * The platform's trust manager, which verifies the chain and its signatures against the
     * system's trusted CAs.
     */
    private val platformTrustManager: X509TrustManager by lazy {
        // A null KeyStore loads the system's default CA store; first() throws if the factory
        // yields no X509 trust manager.
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    /**
     * Every certificate in the chain, intermediates and root included, must both verify and match
     * a domain, or the whole connection is refused.
     */
    @Throws(CertificateException::class)
    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?
    ) {
        // The chain must verify first, so a self-signed certificate is refused whatever its subject.
        platformTrustManager.checkServerTrusted(chain, authType)
        (chain ?: emptyArray()).forEach { cert ->
            // Reject any certificate whose subject matches none of the known domains
            if (domains.none { domain ->
                    cert.subjectX500Principal.name.contains(domain)
                }) {
                // The match is a substring test on the full distinguished name, so a domain found
                // in any attribute passes.
                throw CertificateException("Hostname is unknown - ${cert.subjectX500Principal.name}")
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return emptyArray()
    }
}
