/*
 * Names the HTTP headers that carry the API key, the API error key and the session.
 */
package io.ellarix.data.web

object Headers {
    const val API_KEY = "X-API-KEY"
    const val API_ERROR_KEY = "X-API-ERROR-KEY"
    const val SESSION_KEY = "X-API-SESSION"
}
