/*
 * Serializable record of a peer id, key and local address.
 */
package com.synedor.goblin

import kotlinx.serialization.Serializable

@Serializable
data class CreatedEventData(val peerId: String, val peerKey: String, val localAddress: String)
