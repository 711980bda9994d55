/*
 * Checks that GoblinLogger.instance passes debug, info and error through to d, i and e of
 * whichever logger Goblin.init received last, with tag and message unchanged. It also checks that
 * a later init sends new lines only to the new logger. RecordingLogger stores every call as one
 * string, so a list comparison checks both order and text.
 */
package com.synedor.goblin

import com.synedor.goblin.logging.GoblinLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GoblinLoggerTest {
    private class RecordingLogger : Goblin.Logger {
        val lines = mutableListOf<String>()
        override fun d(tag: String, msg: String) = 0.also { lines.add("d $tag $msg") }
        override fun i(tag: String, msg: String) = 0.also { lines.add("i $tag $msg") }
        override fun e(tag: String, msg: String) = 0.also { lines.add("e $tag $msg") }
    }

    @Test
    fun `GoblinLogger writes to the logger of the latest init`() {
        val first = RecordingLogger()
        Goblin.init(first)
        GoblinLogger.instance.debug("Tag", "one")
        GoblinLogger.instance.info("Tag", "two")
        GoblinLogger.instance.error("Other", "three [x]")
        assertEquals(listOf("d Tag one", "i Tag two", "e Other three [x]"), first.lines)

        val second = RecordingLogger()
        Goblin.init(second)
        GoblinLogger.instance.info("Tag", "four")
        assertEquals(listOf("i Tag four"), second.lines)
        // The first logger still holds only its three lines, so "four" went to the second logger
        // alone.
        assertEquals(3, first.lines.size)
    }
}
