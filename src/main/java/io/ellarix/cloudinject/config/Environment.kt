/*
 * Defines the backend targets: Dev builds a plain-HTTP port-8080 URL from an IP, while Prod and
 * Staging carry fixed HTTPS gateways, and each toString gives a short label.
 */
package io.ellarix.cloudinject.config

const val LOCAL_IP = "192.168.1.31"

/**
 * Application Environments
 */
sealed class Environment(val url: String) {
    data class Dev(val ip: String = LOCAL_IP) : Environment("http://$ip:8080") {
        override fun toString(): String = "DEV($url)"
    }

    object Prod : Environment("https://gateway.vendor-sdk.example") {
        override fun toString(): String = "PROD"
    }

    object Staging : Environment("https://gateway-staging.vendor-sdk.example") {
        override fun toString(): String = "STAGING"
    }
}
