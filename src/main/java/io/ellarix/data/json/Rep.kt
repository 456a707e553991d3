/*
 * Holds a serializable app key with logs and an error, and builds Base64 keys from
 * "appKey_sdkVersion" whose app part can be read back.
 */
package io.ellarix.data.json

import io.ktor.util.decodeBase64String
import io.ktor.util.encodeBase64
import kotlinx.serialization.Serializable

@Serializable
data class Rep(val appKey: String, val logs: List<String> = emptyList(), val error: String = "") {
    companion object {
        fun buildKey(appKey: String, sdkVersion: String) = "${appKey}_$sdkVersion".encodeBase64()

        fun extractAppFromKey(k: String): String? {
            val decoded = k.decodeBase64String()

            // No underscore means buildKey did not produce the key, so null is returned.
            return if (!decoded.contains("_")) {
                null
            } else {
                decoded.split("_")[0]
            }
        }
    }
}
