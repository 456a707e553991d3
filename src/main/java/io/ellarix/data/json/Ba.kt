package io.ellarix.data.json

import kotlinx.serialization.Serializable

// A session together with its most recent events
@Serializable
data class Ba(
    val session: NeSs,
    val lastEvents: List<RaEv>
)
