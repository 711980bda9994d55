/*
 * Holds the four fields decoded from a completed-connection event's JSON payload.
 */
package com.synedor.goblin

import kotlinx.serialization.Serializable

@Serializable
internal data class NptSucceededEventData(
    val localPeerId: String,
    val localAddress: String,
    val remotePeerId: String,
    val remoteAddress: String,
) {
    companion object
}
