/*
 * Robolectric tests for small helpers: bundleOf, Uri.toFile, the runtime collection and array
 * helpers, lambda text, the default random source and the main-thread dispatcher. Each test calls
 * the helper directly, then checks its result or the exception it throws.
 */
package app

import android.net.Uri
import android.os.Looper
import app.bundle.bundleOf
import app.mainthread.mainDispatcher
import app.random.RandomSource
import app.uri.toFile
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import runtime.Lambda
import runtime.arrayIterator
import runtime.collectionToArray
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryCopiesTest {

    @Test
    fun bundleOfPutsEachKindOfValue() {
        val bundle = bundleOf(
            "n" to null, "b" to true, "i" to 7,
            "l" to 8L, "d" to 1.5, "s" to "x",
            "ia" to intArrayOf(1, 2), "sa" to arrayOf("a", "b")
        )
        // A null value still creates the key, and reading that key as a string gives null.
        assertTrue(bundle.containsKey("n"))
        assertNull(bundle.getString("n"))
        assertTrue(bundle.getBoolean("b"))
        assertEquals(7, bundle.getInt("i"))
        assertEquals(8L, bundle.getLong("l"))
        assertEquals(1.5, bundle.getDouble("d"), 0.0)
        assertEquals("x", bundle.getString("s"))
        assertArrayEquals(intArrayOf(1, 2), bundle.getIntArray("ia"))
        assertArrayEquals(arrayOf("a", "b"), bundle.getStringArray("sa"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun bundleOfRefusesAnUnsupportedValue() {
        // Any() fits none of the supported value kinds, so bundleOf is expected to throw.
        bundleOf("o" to Any())
    }

    @Test
    fun uriToFileTakesTheFileSchemeOnly() {
        assertEquals(File("/data/x.csv"), Uri.parse("file:///data/x.csv").toFile())
        // A content URI is not a file URI, so toFile has to fail with IllegalArgumentException.
        val refused = runCatching { Uri.parse("content://a/b").toFile() }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun collectionToArrayAndArrayIterator() {
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), collectionToArray(listOf(1, 2, 3)))
        assertEquals(0, collectionToArray(emptyList<Int>()).size)
        // Passing an array of exactly the right size gets it back filled with the elements.
        val filled = collectionToArray(listOf("a", "b"), arrayOfNulls<String>(2))
        assertArrayEquals(arrayOf("a", "b"), filled)
        val iterator = arrayIterator(arrayOf("x", "y"))
        assertEquals("x", iterator.next())
        assertEquals("y", iterator.next())
        assertFalse(iterator.hasNext())
        assertTrue(runCatching { iterator.next() }.exceptionOrNull() is NoSuchElementException)
    }

    @Test
    fun lambdaTextNamesItsArity() {
        val lambda = object : Lambda<Unit>(2) {}
        // The message argument shows the actual text if the suffix check fails.
        assertTrue(lambda.toString(), lambda.toString().endsWith("(arity=2)"))
    }

    @Test
    fun defaultRandomGivesBits() {
        val bits = (1..8).map { RandomSource.Default.nextBits() }
        // Eight 32-bit draws all being equal is very unlikely, so seeing more than one distinct
        // value shows the source varies.
        assertNotEquals(1, bits.toSet().size)
    }

    @Test
    fun mainDispatcherRunsPostedBlockOnMainLooper() {
        var ranOn: Looper? = null
        // The launch only posts to the main looper, so nothing has run until the paused looper is
        // idled.
        CoroutineScope(mainDispatcher!!).launch { ranOn = Looper.myLooper() }
        assertNull(ranOn)
        ShadowLooper.idleMainLooper()
        assertEquals(Looper.getMainLooper(), ranOn)
    }
}
