/*
 * Singleton wrapper that passes each tagged message straight to Goblin.log, with no filtering or
 * formatting.
 */
package com.synedor.goblin.logging

import com.synedor.goblin.Goblin

object GoblinLogger {
    /**
     * Returns this same object, so GoblinLogger.instance and GoblinLogger are interchangeable.
     */
    val instance: GoblinLogger get() = this

    fun debug(tag: String, message: String) {
        Goblin.log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Goblin.log.i(tag, message)
    }

    fun error(tag: String, message: String) {
        Goblin.log.e(tag, message)
    }
}
