package app.platform

import app.random.PlatformRandom
import app.random.RandomSource

/**
 * Platform implementations used by the library copies.
 */
internal object PlatformSupport {
    /**
     * A single shared instance. defaultRandom builds a new PlatformRandom on every call.
     */
    val implementations = Implementations()

    class Implementations {
        fun defaultRandom(): RandomSource = PlatformRandom()
    }
}
