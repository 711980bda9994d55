/*
 * Runs NptServer.java in a child JVM on a free port, then drives real GoblinNptListener and
 * GoblinNptCaller objects against it and checks the exact order and words of their callbacks. The
 * PER_CLASS lifecycle gives all tests one instance, so the server process, its port, the closed
 * port and the cleanups list are shared, and stop runs once after the last test. Each listener and
 * caller is registered for cancel before it starts. Recorder turns each callback into a line on
 * its own queue, and next takes the lines in arrival order, so every assertion also checks the
 * order of callbacks.
 */
package com.synedor.goblin

import com.synedor.goblin.Goblin.EventID
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Drives GoblinNptListener and GoblinNptCaller as a host does, against the stand-ins in stubs/. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GoblinNptTest {
    /**
     * The java launcher runs the source file directly, and "0" makes the server take a free port.
     * The relative path resolves against the working directory the test inherits. Stderr is merged
     * so that one reader drains all output.
     */
    private val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/NptServer.java", "0")
        .redirectErrorStream(true).start()
    private val port = server.inputStream.bufferedReader().let { output ->
        output.readLine().substringAfterLast(':').toInt().also { thread(isDaemon = true) { output.forEachLine {} } }
    }
    /**
     * The socket is closed as soon as its port is known, which leaves a port with nothing
     * listening; calls aimed at it cannot reach an NPT server.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val errorLog = LinkedBlockingQueue<String>()
    /**
     * Holds the cancel of every listener and caller created, run in creation order by stop.
     */
    private val cleanups = mutableListOf<() -> Unit>()

    /** Records the callbacks of both listener interfaces, in order, as space-separated words. */
    private class Recorder : LinkedBlockingQueue<String>(), GoblinNptListener.Listener, GoblinNptCaller.Listener {
        override fun onCreateNptListener(peerId: String, peerKey: String, localAddress: String) { add("created $peerId $peerKey $localAddress") }
        override fun onNptListenerReady(ready: Boolean) { add("ready $ready") }
        override fun onNewNptCaller(localPeerId: String, localAddress: String, remotePeerId: String, remoteAddress: String) {
            add("caller $localPeerId $localAddress $remotePeerId $remoteAddress")
        }
        override fun onCreateNptCaller(peerId: String, peerKey: String, localAddress: String) { add("created $peerId $peerKey $localAddress") }
        override fun onConnectNptListener(localPeerId: String, localAddress: String, remotePeerId: String, remoteAddress: String) {
            add("connected $localPeerId $localAddress $remotePeerId $remoteAddress")
        }
        override fun onError(error: String) { add("error $error") }
        // Returning "timed out" instead of null after 10 seconds lets assertEquals report the text
        // and keeps split working.
        fun next(): String = poll(10, TimeUnit.SECONDS) ?: "timed out"
    }

    private class Call(val caller: GoblinNptCaller, val created: List<String>, val result: String)

    /**
     * The default targets the running server; passing closedPort makes the connection fail.
     */
    private fun args(port: Int = this.port) = mapOf("nptServerHost" to "127.0.0.1", "nptServerPort" to port)

    /** Returns the words of onCreateNptListener, checking the ready callbacks around it. */
    private fun listen(recorder: Recorder, listener: GoblinNptListener = GoblinNptListener(recorder)): List<String> {
        /**
         * The cancel is registered before listen, so it still runs at teardown if an assertion
         * below fails.
         */
        cleanups.add(listener::cancel)
        listener.listen(args())
        /**
         * A listen must report ready false, then the created callback, then ready true; its words
         * are "created id key address", which callers destructure.
         */
        assertEquals("ready false", recorder.next())
        val created = recorder.next().split(" ")
        assertEquals("ready true", recorder.next())
        return created
    }

    private fun call(peerId: String, peerKey: String, port: Int = this.port): Call {
        val recorder = Recorder()
        val caller = GoblinNptCaller(recorder)
        cleanups.add(caller::cancel)
        caller.call(args(port) + mapOf("peerId" to peerId, "peerKey" to peerKey))
        // The first callback must be onCreateNptCaller, and the next one, connected or error,
        // becomes the result.
        val created = recorder.next().split(" ")
        assertEquals("created", created[0])
        return Call(caller, created, recorder.next())
    }

    @BeforeEach
    fun initLogger() {
        // The logger is installed again before each test; d and i discard their lines, and e keeps
        // "tag msg" in errorLog, which persists across tests until cleared.
        Goblin.init(object : Goblin.Logger {
            override fun d(tag: String, msg: String) = 0
            override fun i(tag: String, msg: String) = 0
            override fun e(tag: String, msg: String) = 0.also { errorLog.add("$tag $msg") }
        })
    }

    @AfterAll
    fun stop() {
        cleanups.forEach { it() }
        server.destroy()
    }

    @Test
    fun `a caller reaches a listener by its id and key`() {
        val listener = Recorder()
        val (_, listenerId, listenerKey, listenerAddress) = listen(listener)
        assertTrue(listenerAddress.startsWith("127.0.0.1:"), listenerAddress)
        val call = call(listenerId, listenerKey)
        val (_, callerId, _, callerAddress) = call.created
        // Both sides name the same two addresses: the caller lists itself first and the listener
        // second, and the listener's callback lists them the other way round.
        assertEquals("connected $callerId $callerAddress $listenerId $listenerAddress", call.result)
        assertEquals("caller $listenerId $listenerAddress $callerId $callerAddress", listener.next())
    }

    @Test
    fun `a caller gets the error text of each refusal`() {
        val (_, id, key) = listen(Recorder())
        assertEquals("error target not connected", call("nobody", key).result)
        assertEquals("error npt fail", call(id, "wrong").result)
        val held = List(2) { call(id, key) }
        held.forEach { assertTrue(it.result.startsWith("connected "), it.result) }
        // With two calls held open, a third is refused, and cancelling one held caller lets the
        // next call connect.
        assertEquals("error event no free incoming connections", call(id, key).result)
        held[0].caller.cancel()
        assertTrue(call(id, key).result.startsWith("connected "), "a slot is freed when its caller leaves")

        // errorLog is cleared so that only lines from the failing call below count; that call must
        // also log an error whose tag begins with Native.
        errorLog.clear()
        assertEquals("error npts connection fail", call(id, key, closedPort).result)
        assertTrue(errorLog.any { it.startsWith("Native ") && "cannot reach the NPT server" in it }, errorLog.toString())
    }

    @Test
    fun `a listener pauses, resumes, cancels and listens again`() {
        val recorder = Recorder()
        val listener = GoblinNptListener(recorder)
        val (_, firstId, firstKey) = listen(recorder, listener)
        listener.listen(args(closedPort))
        listener.pause()
        assertEquals("ready false", recorder.next())
        // While the listener is paused, its old id is unknown to the server.
        assertEquals("error target not connected", call(firstId, firstKey).result)

        listener.resume()
        assertEquals("ready false", recorder.next())
        // resume sends ready false, then a created callback with a new id, then ready true.
        val (_, secondId) = recorder.next().split(" ")
        assertNotEquals(firstId, secondId)
        assertEquals("ready true", recorder.next(), "the ignored second listen() kept the first one's server")

        listener.cancel()
        // After cancel, the same object must go through the full ready false, created, ready true
        // sequence again.
        val (_, thirdId, thirdKey) = listen(recorder, listener)
        assertTrue(call(thirdId, thirdKey).result.startsWith("connected "))
    }

    @Test
    fun `the caller's event handler turns failure events into onError texts`() {
        val recorder = Recorder()
        // The handler is driven directly through onEvent, so no server traffic is involved and
        // only its mapping from events to callbacks is under test.
        val handler = GoblinNptEventHandler(GoblinNptNative(true, "127.0.0.1", port), GoblinNptCaller(recorder))
        val failures = mapOf(
            EventID.EVENT_NPTS_CONNECTION_FAILED to "npts connection fail",
            EventID.EVENT_NPT_FAILED to "npt fail",
            EventID.EVENT_TARGET_NOT_CONNECTED to "target not connected",
            EventID.EVENT_CONNECTION_TO_TARGET_LOST to "connection to target lost",
            EventID.EVENT_TARGET_UNRESPONSIVE to "target unresponsive",
            EventID.EVENT_CONNECTION_FAILED to "connection failed",
            EventID.EVENT_NO_FREE_INCOMING_CONNECTIONS to "event no free incoming connections",
        )
        // mapOf keeps insertion order, so the onError texts must arrive in the order of the map.
        failures.keys.forEach { handler.onEvent(it, "") }
        // Only this message id is expected to map to an error text; the other message id is
        // expected to add nothing.
        handler.onEvent(EventID.EVENT_MESSAGE_ID, "ID_NAT_TARGET_UNRESPONSIVE")
        handler.onEvent(EventID.EVENT_MESSAGE_ID, "ID_SOMETHING_ELSE")
        // The expected list ends after the message-id text, so bad JSON, JSON missing a key, and a
        // connected-to-server event must each add no callback at all.
        handler.onEvent(EventID.EVENT_CREATED, "not json")
        handler.onEvent(EventID.EVENT_NPT_COMPLETED, """{"localPeerId":"only one key"}""")
        handler.onEvent(EventID.EVENT_CONNECTED_TO_NPTS, "")
        assertEquals(failures.values.map { "error $it" } + "error target unresponsive", recorder.toList())
    }
}
