/*
 * Declares the event identifiers and a logging interface, and holds one process-wide Logger that
 * init sets.
 */
package com.synedor.goblin

class Goblin {

    enum class EventID {
        EVENT_NONE, EVENT_CREATED, EVENT_NPTS_CONNECTION_FAILED, EVENT_CONNECTED_TO_NPTS,
        EVENT_NPT_REQUESTED, EVENT_NPT_ATTEMPTED, EVENT_NPT_FAILED, EVENT_NPT_SUCCEEDED,
        EVENT_TARGET_NOT_CONNECTED, EVENT_CONNECTING_TO_PEER, EVENT_CONNECTION_FAILED,
        EVENT_CONNECTED_TO_PEER, EVENT_CONNECTION_LOST, EVENT_NO_FREE_INCOMING_CONNECTIONS,
        EVENT_PEER_HAS_CONNECTED, EVENT_PEER_HAS_DISCONNECTED, EVENT_MESSAGE_RECEIVED, EVENT_MESSAGE_ID,
        EVENT_NPT_COMPLETED, EVENT_CONNECTION_TO_TARGET_LOST, EVENT_TARGET_UNRESPONSIVE
    }

    interface Logger {
        fun d(tag: String, msg: String): Int
        fun i(tag: String, msg: String): Int
        fun e(tag: String, msg: String): Int
    }

    companion object {
        /**
         * Shared by all callers; reading it before init has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var log : Logger
        /**
         * Each call replaces any earlier logger, so the last call wins.
         */
        fun init(logger: Logger) {
            log = logger
        }
    }
}
