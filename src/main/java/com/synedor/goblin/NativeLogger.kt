/*
 * Routes native-layer log messages into GoblinLogger under the "Native" tag.
 */
package com.synedor.goblin

import com.synedor.goblin.logging.GoblinLogger

/**
 * Forwards native log messages to GoblinLogger.
 */
class NativeLogger private constructor() {
    companion object {
        /**
         * 用于 jni 层打印日志的方法, type 为 1 时按错误打印
         */
        @JvmStatic
        private fun log(type: Int, message: String) {

            // Type 1 logs as an error; every other value, including 0 or negatives, logs as info.
            when (type) {
                1 -> {
                    GoblinLogger
                        .instance
                        .error("Native", message)
                }
                else -> {
                    GoblinLogger
                        .instance
                        .info("Native", message)
                }
            }
        }
    }
}
