/*
 * Hands RandomBase whatever the private Storage returns, on every read.
 */
package app.random

internal class PlatformRandom : RandomBase() {

    private val storage = Storage()

    override val random: java.util.Random
        get() = storage.get()
}
