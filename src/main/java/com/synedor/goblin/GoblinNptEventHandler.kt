/*
 * Receives native NPT events, logs each one, and turns them into calls on the caller's listener.
 * Creation and completion events carry JSON that is decoded with the shared GoblinNptCaller.json
 * instance. When decoding fails, the exception is swallowed and no callback fires. When the NPT
 * server connection is reported, the native peer connect starts using the caller's current peerId
 * and peerKey, so both must be set before that event arrives. Failure events become onError calls
 * with fixed messages.
 */
package com.synedor.goblin

import com.synedor.goblin.logging.GoblinLogger

/**
 * 事件监听，这里处理了一些错误，并通过 listener 通知
 * */
class GoblinNptEventHandler internal constructor(
    private val nptNative: GoblinNptNative,
    private val caller: GoblinNptCaller
) : GoblinEventListener {
    override fun onEvent(eventId: Goblin.EventID, eventData: String) {
        // Only EVENT_MESSAGE_ID puts its payload in the log; for other events only the id is
        // logged, so their JSON payloads never appear.
        val debugString = when (eventId) {
            Goblin.EventID.EVENT_MESSAGE_ID -> "$eventId [$eventData]"
            else -> "$eventId"
        }
        GoblinLogger.instance.info("GoblinNptCaller", "[@p2p] event: $debugString")
        when (eventId) {
            Goblin.EventID.EVENT_CREATED -> {
                try {
                    // Malformed JSON or missing required fields throw here and are caught below,
                    // so the listener never hears of the creation.
                    val event = GoblinNptCaller.json.decodeFromString(CreatedEventData.serializer(), eventData)
                    caller.listener.onCreateNptCaller(event.peerId, event.peerKey, event.localAddress)
                } catch (e: Exception) {
                    // ignore
                }
            }
            Goblin.EventID.EVENT_CONNECTED_TO_NPTS -> {
                // Chains the next step: the peer connect starts only after the server link is up.
                nptNative.connectToPeer(caller.peerId, caller.peerKey)
            }
            // Each failure id maps to a fixed text, so the message string is the listener's only
            // way to tell them apart.
            Goblin.EventID.EVENT_NPTS_CONNECTION_FAILED -> caller.listener.onError("npts connection fail")
            Goblin.EventID.EVENT_NPT_FAILED -> caller.listener.onError("npt fail")
            Goblin.EventID.EVENT_TARGET_NOT_CONNECTED -> caller.listener.onError("target not connected")
            Goblin.EventID.EVENT_CONNECTION_TO_TARGET_LOST -> caller.listener.onError("connection to target lost")
            Goblin.EventID.EVENT_TARGET_UNRESPONSIVE -> caller.listener.onError("target unresponsive")
            Goblin.EventID.EVENT_CONNECTION_FAILED -> caller.listener.onError("connection failed")
            Goblin.EventID.EVENT_NO_FREE_INCOMING_CONNECTIONS -> caller.listener.onError("event no free incoming connections")
            Goblin.EventID.EVENT_MESSAGE_ID -> {
                // Only this exact payload counts as a failure, and it is reported with the same
                // text as EVENT_TARGET_UNRESPONSIVE. Any other message id is just logged.
                if (eventData == "ID_NAT_TARGET_UNRESPONSIVE") caller.listener.onError("target unresponsive")
            }
            Goblin.EventID.EVENT_NPT_COMPLETED -> {
                try {
                    // Decode failures are swallowed here too, so a bad payload means
                    // onConnectNptListener is never called.
                    val succeeded = GoblinNptCaller.json.decodeFromString(NptSucceededEventData.serializer(), eventData)
                    caller.listener.onConnectNptListener(succeeded.localPeerId, succeeded.localAddress, succeeded.remotePeerId, succeeded.remoteAddress)
                } catch (e: Exception) {
                    // ignore
                }
            }
            else -> {}
        }
    }
}
