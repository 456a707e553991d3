/*
 * Holds device, app version, refresh interval and SDK version fields as one serializable record.
 */
package io.ellarix.data.json

import kotlinx.serialization.Serializable

/**
 * Every property is non-null without a default, so decoding fails when any key is missing.
 */
@Serializable
data class NeSs(
    val id: String,
    val deviceOs: String,
    val deviceOsVersion: String,
    val deviceName: String,
    val deviceMan: String,
    val versionName: String,
    val versionCode: Long,
    val refreshInterval: Long,
    val sdkVersion: String,
);
