package io.ellarix.cloudinject.android.security

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal object DefaultTrustManager : X509TrustManager {

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    @Throws(CertificateException::class)
    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?
    ) {
        (chain ?: emptyArray()).forEach { cert ->
            // Reject any certificate whose subject matches none of the known domains
            if (domains.none { domain ->
                    cert.subjectX500Principal.name.contains(domain)
                }) {
                throw CertificateException("Hostname is unknown - ${cert.subjectX500Principal.name}")
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return emptyArray()
    }
}
