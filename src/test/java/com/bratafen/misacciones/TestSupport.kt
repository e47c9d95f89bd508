package com.bratafen.misacciones

import androidx.lifecycle.LiveData
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Runs [block] off the main thread (Room refuses the main thread) and returns its result. */
fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

/** Drops the database singleton left by an earlier test, so each test starts on a new file. */
fun freshDatabase() {
    val field = MyDataBase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as MyDataBase?)?.close()
    field.set(null, null)
}

/** Lets background work and posted callbacks land on the main looper for [millis]. */
fun settle(millis: Long = 300) {
    var waited = 0L
    while (waited < millis) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
        waited += 20
    }
}

/** Observes until a value satisfying [ready] arrives (at most 5 s) and returns it. */
fun <T> LiveData<T>.await(ready: (T) -> Boolean = { true }): T {
    var last: T? = null
    val observer = androidx.lifecycle.Observer<T> { last = it }
    observeForever(observer)
    try {
        for (i in 0 until 250) {
            last?.let { if (ready(it)) return it }
            settle(20)
        }
        throw AssertionError("no value: $last")
    } finally {
        removeObserver(observer)
    }
}
