package app.random

import app.platform.PlatformSupport
import java.io.Serializable

/**
 * Abstraction to supply random data.
 */
abstract class RandomSource {
    abstract fun nextBits() : Int

    /**
     * Default generator, delegating to the instance supplied by the platform.
     */
    companion object Default : RandomSource(), Serializable {

        /**
         * Resolved once, when the companion is first initialized, and shared by every call to
         * nextBits.
         */
        private val instance = PlatformSupport.implementations.defaultRandom()

        override fun nextBits() = instance.nextBits()
    }
}
