/*
 * Registers JSON serialization for Ktor content negotiation, using the default Json instance and
 * its settings.
 */
package io.ellarix.cloudinject.multiplatform

import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

internal object JsonContentNegotiationConfigurator : (ContentNegotiation.Config) -> Unit {

  override fun invoke(config: ContentNegotiation.Config) {
    config.json(Json)
  }
}
