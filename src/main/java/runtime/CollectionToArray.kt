/*
 * Copies a collection's elements into an array. The first function returns a fresh array, and the
 * second fills the caller's array when it is large enough or else allocates one with the same
 * component type. Both treat the collection's size only as an initial guess: they keep iterating,
 * growing the array when the iterator yields more and trimming it when it yields fewer.
 */
package runtime

private val EMPTY: Array<Any?> = arrayOf()

internal fun collectionToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY

    val iterator: Iterator<*> = collection.iterator()
    if (!iterator.hasNext()) return EMPTY

    var result = arrayOfNulls<Any?>(size)

    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) break
            // the collection yields more elements than its size reported, so grow by half
            val newSize = (3 * i + 1) ushr 1
            // If 3*i+1 overflows Int, newSize wraps to a value at or below i, so the length is
            // capped at Int.MAX_VALUE - 2, or OutOfMemoryError is thrown when already there.
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                result = result.copyOf(Int.MAX_VALUE - 2)
            } else {
                result = result.copyOf(newSize)
            }
        } else {
            if (!iterator.hasNext()) {
                // The iterator yielded fewer than size, so the array is trimmed to the count read,
                // e.g. size 5 with 3 elements gives length 3.
                result = result.copyOf(i)
                break
            }
        }
    }

    return result
}

internal fun <T> collectionToArray(collection: Collection<*>, array: Array<T>): Array<T> {
    val size = collection.size

    if (size == 0) {
        // An empty result is signalled by nulling the first slot of the caller's array, which is
        // returned unchanged in length.
        if (array.isNotEmpty()) array[0] = null as T
        return array
    }

    val iterator: Iterator<*> = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null as T
        return array
    }

    var result: Array<T> =
        if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T>

    var i = 0
    while (true) {
        result[i++] = iterator.next() as T
        if (i >= result.size) {
            if (!iterator.hasNext()) break
            // the collection yields more elements than its size reported, so grow by half
            val newSize = (3 * i + 1) ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                result = result.copyOf(Int.MAX_VALUE - 2) as Array<T>
            } else {
                result = result.copyOf(newSize) as Array<T>
            }
        } else {
            if (!iterator.hasNext()) {
                // A newly allocated array is trimmed to fit, but the caller's own array keeps its
                // length and marks the end with a null instead.
                if (result !== array) {
                    result = result.copyOf(i) as Array<T>
                    break
                }

                result[i] = null as T // terminating null
                return result
            }
        }
    }

    return result
}
