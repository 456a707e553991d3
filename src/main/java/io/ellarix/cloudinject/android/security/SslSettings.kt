/*
 * Lists the substrings that DefaultTrustManager requires in each certificate's subject.
 */
package io.ellarix.cloudinject.android.security

val domains = listOf("vendor-sdk.example", "service-sdk.example")
