/*
 * Callback for native events with a string payload; raw byte data is ignored unless onData is
 * overridden.
 */
package com.synedor.goblin

interface GoblinEventListener {
    fun onEvent(eventId: Goblin.EventID, eventData: String)
    fun onData(data: ByteArray) {}
}
