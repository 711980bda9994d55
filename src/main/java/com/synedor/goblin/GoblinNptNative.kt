/*
 * Kotlin wrapper around a native object loaded from a DLL in the Compose resources directory. A
 * Long handle in goblinPtr identifies that object. start() creates the handle from the constructor
 * settings, and startListening() and connectToPeer() forward to native code only while a handle is
 * set. release() clears the handle and deletes it. Native code calls onNativeEvent, which turns
 * the integer into an EventID and passes it to every registered listener. Native log output goes
 * through log().
 */
package com.synedor.goblin

import com.synedor.goblin.Goblin.EventID
import com.synedor.goblin.logging.GoblinLogger
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class GoblinNptNative(
    private val secureConnection: Boolean,
    private val nptServerHost: String,
    private val nptServerPort: Int
) : GoblinMarker {
    companion object {
        private val instanceCount = AtomicInteger(0)
        private val tag = "GoblinNptNative"

        init {
            // The library loads once, when the companion is first used. If the property is unset,
            // File(null) throws and the class fails to initialize.
            System.load(File(System.getProperty("compose.application.resources.dir")).absolutePath + "/libs/goblinNative.dll")
        }

        // Called from native code to forward its log output
        @JvmStatic
        private fun log(priority: Int, message: String) {
            GoblinLogger.instance.debug(tag, message)
        }
    }


    /**
     * onNativeEvent iterates over a snapshot of this list, so adding a listener during dispatch
     * does not throw.
     */
    private val eventListeners = CopyOnWriteArrayList<GoblinEventListener>()
    private val goblinPtr = AtomicReference<Long?>(null)

    init {
        val currentCount = instanceCount.incrementAndGet()
        GoblinLogger.instance.debug(tag, "[@p2p] !!!! ++goblinNptNative count=$currentCount, (maybe 1 for server)")
    }

    /**
     * Releases any handle still held when the object is collected, and lowers the live-instance
     * count.
     */
    protected fun finalize() {
        release()
        val currentCount = instanceCount.decrementAndGet()
        GoblinLogger.instance.debug(tag, "[@p2p] !!!! --goblinNptNative count=$currentCount, (maybe 1 for server)")
    }

    fun start(): GoblinNptNative {
        goblinPtr.set(create(secureConnection, nptServerHost, nptServerPort))
        return this
    }

    fun release() {
        goblinPtr.get()?.let {
            // Clearing the handle before delete means a later release() or forwarding call sees
            // null and skips native code.
            goblinPtr.set(null)
            delete(it)
        }
    }

    private external fun create(secureConnection: Boolean, nptServerHost: String, nptServerPort: Int): Long
    private external fun delete(goblinPtr: Long)
    private external fun listen(goblinPtr: Long, maximumIncomingConnections: Int)
    private external fun connect(goblinPtr: Long, peerId: String, peerKey: String)

    fun startListening(maximumIncomingConnections: Int) {
        goblinPtr.get()?.let { listen(it, maximumIncomingConnections) }
    }
    fun connectToPeer(peerId: String, peerKey: String) {
        goblinPtr.get()?.let { connect(it, peerId, peerKey) }
    }

    fun addEventListener(listener: GoblinEventListener) {
        eventListeners.add(listener)
    }

    private fun onNativeEvent(event : Int, data: String) {
        // event is used as an ordinal: 0 maps to the first EventID entry, and an out-of-range
        // value throws before any listener runs.
        val id = EventID.entries[event]
        eventListeners.forEach { listener ->
            listener.onEvent(id, data)
        }
    }

}
