/*
 * Cannot be instantiated; the empty companion object lets extensions be declared as GoblinUtils
 * members.
 */
package com.synedor.goblin

/**
 * P2P工具类
 */
class GoblinUtils private constructor() {
    companion object
}
