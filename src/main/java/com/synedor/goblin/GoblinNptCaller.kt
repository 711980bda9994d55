/*
 * Caller side of a peer connection: call() reads connection settings and peer credentials from an
 * untyped map, falling back to defaults when a key is missing or has the wrong type. It then
 * builds a GoblinNptNative, attaches a GoblinNptEventHandler that is given both that native object
 * and this caller, and starts it. cancel() releases the native object, which lets a later call()
 * start over.
 */
package com.synedor.goblin

import com.synedor.goblin.logging.GoblinLogger
import kotlinx.serialization.json.Json

class GoblinNptCaller(
    val listener: Listener
) {
    companion object {
        private const val TAG = "GoblinNptCaller"
        internal val json = Json {
            coerceInputValues = true
            ignoreUnknownKeys = true
        }
    }

    private var goblinNative: GoblinNptNative? = null

    private var secureConnection = true
    private var nptServerHost = ""
    private var nptServerPort = 0

    var peerId = ""
    var peerKey = ""

    fun call(args: Map<String, Any>) {
        // While a native object is held, another call() is ignored, even if it carries different
        // settings.
        if (goblinNative != null) {
            return
        }
        GoblinLogger.instance.info(TAG, "[@p2p] call()")

        secureConnection = args["secureConnection"] as? Boolean ?: true
        nptServerHost = args["nptServerHost"] as? String ?: "localhost"
        // Only a boxed Int is accepted here, so a Long or String port falls back to 1234.
        nptServerPort = args["nptServerPort"] as? Int ?: 1234
        peerId = args["peerId"] as? String ?: ""
        peerKey = args["peerKey"] as? String ?: ""

        val goblinNative = GoblinNptNative(secureConnection, nptServerHost, nptServerPort)
        goblinNative.addEventListener(GoblinNptEventHandler(goblinNative, this))
        // start() returns the same object, so the field is set only after the native handle
        // exists.
        this.goblinNative = goblinNative.start()
    }

    fun cancel() {
        GoblinLogger.instance.info(TAG, "[@p2p] cancel()")

        goblinNative?.release()
        goblinNative = null
    }

    interface Listener {
        fun onCreateNptCaller(peerId: String, peerKey: String, localAddress: String)
        fun onConnectNptListener(localPeerId: String, localAddress: String, remotePeerId: String, remoteAddress: String)
        fun onError(error: String)
    }
}
