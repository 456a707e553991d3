package io.ellarix.data.json

import kotlinx.serialization.Serializable

// Refresh settings: refresh rate and whether a refresh is forced
@Serializable
data class ApCo(
    val refreshRate: Int,
    val forceRefresh: Boolean
)
