/*
 * Applies the given SSLContext's socket factory to the OkHttp builder, pairing it with
 * DefaultTrustManager for certificate checks.
 */
package io.ellarix.cloudinject.multiplatform

import io.ellarix.cloudinject.android.security.DefaultTrustManager
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient

internal class SslSocketFactoryConfigurator(private val sslContext: SSLContext) :
  (OkHttpClient.Builder) -> Unit {

  override fun invoke(config: OkHttpClient.Builder) {
    config.sslSocketFactory(sslContext.socketFactory, DefaultTrustManager)
  }
}
