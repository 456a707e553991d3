/*
 * Sets up the OkHttp engine's TLS. When verification is enabled, it builds a TLS SSLContext with
 * DefaultTrustManager and hands it to the OkHttp builder.
 */
package io.ellarix.cloudinject.multiplatform

import io.ellarix.cloudinject.android.security.DefaultTrustManager
import io.ellarix.cloudinject.logger.InternalLogger
import io.ktor.client.engine.okhttp.OkHttpConfig
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

internal class SslEngineConfigurator(
  private val useSslVerification: Boolean,
  private val internalLogger: InternalLogger
) : (OkHttpConfig) -> Unit {

  override fun invoke(engine: OkHttpConfig) {
    // With verification off, it only logs a debug message and leaves the engine unchanged.
    if (!useSslVerification) {
      internalLogger.d("disabled SSL verification")
      return
    }

    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf<TrustManager>(DefaultTrustManager), SecureRandom())

    engine.config(SslSocketFactoryConfigurator(sslContext))
  }
}
