/*
 * Exposes the internal ArrayIterator through a public factory function.
 */
package runtime

fun <T> arrayIterator(array: Array<T>): Iterator<T> = ArrayIterator(array)
