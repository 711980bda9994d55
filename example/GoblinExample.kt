/*
 * Runs the library from the command line, either as a listener that waits for callers or as a
 * caller that dials one listener by its peer id and key. Goblin.init installs a logger that prints
 * to standard output before any listener or caller is built. main turns the optional trailing host
 * and port words into the option map that listen() and call() pass on unchanged. The listen path
 * never returns. The call path waits at most 30 seconds for a connection or an error, then cancels
 * the caller.
 */
package com.synedor.goblin.example

import com.synedor.goblin.Goblin
import com.synedor.goblin.GoblinNptCaller
import com.synedor.goblin.GoblinNptListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plays the host app's part: `listen [host] [port]` or `call <peerId> <peerKey> [host] [port]`. */
fun main(args: Array<String>) {
    Goblin.init(object : Goblin.Logger {
        override fun d(tag: String, msg: String) = print("D/$tag: $msg")
        override fun i(tag: String, msg: String) = print("I/$tag: $msg")
        override fun e(tag: String, msg: String) = print("E/$tag: $msg")
        // This member shadows kotlin.io.print inside the object, so d, i and e all call it; it
        // prints the line with a newline and returns 0 as each method's result.
        private fun print(line: String) = 0.also { println(line) }
    })
    val server = { rest: List<String> ->
        listOfNotNull(rest.getOrNull(0)?.let { "nptServerHost" to it }, rest.getOrNull(1)?.let { "nptServerPort" to it.toInt() }).toMap()
    }
    when {
        args.firstOrNull() == "listen" -> listen(server(args.drop(1)))
        args.firstOrNull() == "call" && args.size >= 3 -> call(server(args.drop(3)) + mapOf("peerId" to args[1], "peerKey" to args[2]))
        else -> println("usage: listen [host] [port] | call <peerId> <peerKey> [host] [port]")
    }
}

private fun listen(args: Map<String, Any>) {
    GoblinNptListener(object : GoblinNptListener.Listener {
        override fun onCreateNptListener(peerId: String, peerKey: String, localAddress: String) =
            println("listener created: peerId=$peerId peerKey=$peerKey address=$localAddress")
        override fun onNptListenerReady(ready: Boolean) = println("listener ready: $ready")
        override fun onNewNptCaller(localPeerId: String, localAddress: String, remotePeerId: String, remoteAddress: String) =
            println("new caller: $remotePeerId at $remoteAddress (this listener: $localPeerId at $localAddress)")
    }).listen(args)
    // A thread joining itself waits forever unless it is interrupted, which keeps the process
    // alive so the listener can go on accepting callers.
    Thread.currentThread().join()
}

private fun call(args: Map<String, Any>) {
    val answered = CountDownLatch(1)
    val caller = GoblinNptCaller(object : GoblinNptCaller.Listener {
        override fun onCreateNptCaller(peerId: String, peerKey: String, localAddress: String) =
            println("caller created: peerId=$peerId peerKey=$peerKey address=$localAddress")
        override fun onConnectNptListener(localPeerId: String, localAddress: String, remotePeerId: String, remoteAddress: String) =
            println("connected: $localPeerId at $localAddress to listener $remotePeerId at $remoteAddress").also { answered.countDown() }
        override fun onError(error: String) = println("error: $error").also { answered.countDown() }
    })
    caller.call(args)
    // The boolean result is ignored, so after 30 seconds without a callback the code goes on to
    // cancel just as it does after one.
    answered.await(30, TimeUnit.SECONDS)
    caller.cancel()
}
