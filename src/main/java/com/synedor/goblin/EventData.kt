/*
 * Serializable record of optional local and remote peer and connection fields; each defaults to
 * null, so any may be left out when decoding.
 */
package com.synedor.goblin

import kotlinx.serialization.Serializable

@Serializable
data class EventData(
    val localPeerId: String? = null,
    val localAddress: String? = null,
    val remotePeerId: String? = null,
    val remoteAddress: String? = null,
    val numberOfConnections: Int? = null,
    val maximumIncomingConnections: Int? = null
)
