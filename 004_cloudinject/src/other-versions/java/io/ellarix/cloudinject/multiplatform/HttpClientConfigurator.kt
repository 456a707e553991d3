/*
 * Configures an OkHttp-backed Ktor client with the engine's SSL setup, JSON content negotiation,
 * and request logging routed through the internal logger.
 */
package io.ellarix.cloudinject.multiplatform

import io.ellarix.cloudinject.logger.InternalLogger
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging

internal class HttpClientConfigurator(
  private val useSslVerification: Boolean,
  private val internalLogger: InternalLogger
) : (HttpClientConfig<OkHttpConfig>) -> Unit {

  /**
   * The engine block adjusts OkHttp itself, while each install call adds a Ktor plugin with its
   * own configurator object.
   */
  override fun invoke(httpClient: HttpClientConfig<OkHttpConfig>) {
    httpClient.engine(SslEngineConfigurator(useSslVerification, internalLogger))
    httpClient.install(ContentNegotiation, JsonContentNegotiationConfigurator)
    httpClient.install(Logging, HttpLoggingConfigurator(internalLogger))
  }

}
