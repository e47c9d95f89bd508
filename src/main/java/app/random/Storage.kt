package app.random

/**
 * One generator per thread.
 */
internal class Storage : ThreadLocal<java.util.Random>() {
    /**
     * Each thread gets its own generator on its first get.
     */
    override fun initialValue() = java.util.Random()
}
