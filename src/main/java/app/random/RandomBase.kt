package app.random

/**
 * A [RandomSource] backed by a java.util.Random.
 */
internal abstract class RandomBase : RandomSource() {
    abstract val random: java.util.Random

    /**
     * Every call returns 32 bits from the wrapped generator.
     */
    override fun nextBits(): Int = random.nextInt()
}
