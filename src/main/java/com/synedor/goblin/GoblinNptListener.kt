/*
 * Listener side of a peer connection. listen() stores the connection settings once and calls
 * resume(), which builds a GoblinNptNative with an inline event handler and starts it. isListen
 * records that listening was requested, and goblinNative records whether a native object currently
 * exists. pause() drops only the native object, so a later resume() rebuilds it, while cancel()
 * clears both. Native events become Listener callbacks: creation reports credentials and starts
 * listening, server connect or failure sets readiness, and a completed connection reports a new
 * caller.
 */
package com.synedor.goblin

import com.synedor.goblin.Goblin.EventID
import com.synedor.goblin.logging.GoblinLogger
import kotlinx.serialization.json.Json

class GoblinNptListener(
    val listener: Listener
) {
    companion object {
        private const val TAG = "GoblinNptListener"
        internal val json = Json {
            coerceInputValues = true
            ignoreUnknownKeys = true
        }
    }

    private var goblinNative: GoblinNptNative? = null

    private var secureConnection = true
    private var nptServerHost = ""
    private var nptServerPort = 0
    private var isListen = false

    fun listen(args: Map<String, Any>) {
        // A repeated listen() is ignored until cancel() resets isListen, so its settings are not
        // applied.
        if (isListen) {
            return
        }
        isListen = true

        GoblinLogger.instance.info(TAG, "[@p2p] listen()")

        secureConnection = args["secureConnection"] as? Boolean ?: true
        nptServerHost = args["nptServerHost"] as? String ?: "localhost"
        nptServerPort = args["nptServerPort"] as? Int ?: 1234

        resume()
    }

    fun cancel() {
        GoblinLogger.instance.info(TAG, "[@p2p] cancel()")

        goblinNative?.release()
        goblinNative = null

        isListen = false
    }

    fun pause() {
        goblinNative?.release()
        goblinNative = null

        // Readiness is reported as false even when no native object existed.
        this.listener.onNptListenerReady(false)
    }

    fun resume() {
        // This does nothing before listen(), after cancel(), or while a native object is already
        // running.
        if (isListen && goblinNative == null) {
            val nptNative = GoblinNptNative(secureConnection, nptServerHost, nptServerPort)

            nptNative.addEventListener(object : GoblinEventListener {
                override fun onEvent(eventId: EventID, eventData: String) {
                    // Only message events have their payload added to the log line.
                    val data = if (eventId == EventID.EVENT_MESSAGE_ID) " [$eventData]" else ""
                    GoblinLogger.instance.info(TAG, "[@p2p] event: $eventId$data")

                    when (eventId) {
                        EventID.EVENT_CREATED -> {
                            try {
                                // Readiness goes back to false on creation, and only
                                // EVENT_CONNECTED_TO_NPTS sets it to true.
                                this@GoblinNptListener.listener.onNptListenerReady(false)
                                // If the payload does not decode, the exception is swallowed and
                                // onCreateNptListener is not called.
                                val data: CreatedEventData = json.decodeFromString(eventData)
                                this@GoblinNptListener.listener.onCreateNptListener(data.peerId, data.peerKey, data.localAddress)
                            } catch (ignored: Exception) {
                            }
                            // Listening starts even when decoding failed, with 2 passed as
                            // maximumIncomingConnections. If this object's handle is already
                            // cleared, the call does nothing.
                            nptNative.startListening(2)
                        }
                        EventID.EVENT_NPTS_CONNECTION_FAILED -> {
                            this@GoblinNptListener.listener.onNptListenerReady(false)
                        }
                        EventID.EVENT_CONNECTED_TO_NPTS -> {
                            this@GoblinNptListener.listener.onNptListenerReady(true)
                        }
                        EventID.EVENT_NPT_COMPLETED -> {
                            try {
                                val data: NptSucceededEventData = json.decodeFromString(eventData)
                                // A payload that fails to decode is dropped, with no callback.
                                this@GoblinNptListener.listener.onNewNptCaller(data.localPeerId, data.localAddress, data.remotePeerId, data.remoteAddress)
                            } catch (ignored: Exception) {
                            }
                        }
                        else -> {
                        }
                    }
                }

                // Raw data from the native side is not used by the listener.
                override fun onData(data: ByteArray) {
                }
            })

            goblinNative = nptNative.start()
        }
    }

    interface Listener {
        fun onCreateNptListener(peerId: String, peerKey: String, localAddress: String)
        fun onNptListenerReady(ready:Boolean)
        fun onNewNptCaller(localPeerId: String, localAddress: String, remotePeerId: String, remoteAddress: String)
    }
}
