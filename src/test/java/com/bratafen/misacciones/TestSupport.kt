package com.bratafen.misacciones

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import backend.LocalBackend
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The application of the running test, its default preferences, the DAO of its database and its notifications. */
val app get() = RuntimeEnvironment.getApplication()
val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
val dao get() = MyDataBase.getInstance().dao()
val nm get() = app.getSystemService(NotificationManager::class.java)!!

/** The extras ActivityIni, its notifications and InterstitialFragment route by. */
const val FROM = "com.bratafen.misacciones.from"
const val DATA1 = "com.bratafen.misacciones.data1"
const val DATA2 = "com.bratafen.misacciones.data2"

/** A sync-import row of ten fields: 5 AAPL (Cedears) at 9000, commission 10. */
const val ROW10 = "AAPL|3|1705000000000|5|9000|10|0|0|1|0"

/** Runs [block] off the main thread (Room refuses the main thread) and returns its result. */
fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

/** Drops the database singleton left by an earlier test, so each test starts on a new file. */
fun freshDatabase() {
    // Reaches the private static singleton by reflection. It is closed before being cleared, so
    // its connection does not stay open beside the next test's.
    val field = MyDataBase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as MyDataBase?)?.close()
    field.set(null, null)
}

/** A new database, and LocalBackend running with its request counts and planned failures cleared. */
fun freshDatabaseAndBackend() {
    freshDatabase()
    // start returns at once if the server already runs, so reset is what clears the counts and
    // failures an earlier test left. reset throws unless start has run first.
    LocalBackend.start()
    LocalBackend.reset()
}

/** Lets background work and posted callbacks land on the main looper for [millis]. */
fun settle(millis: Long = 300) {
    // Works in 20 ms steps, rounding up: settle(300) is 15 steps, and settle(50) is 3 steps, so 60
    // ms.
    var waited = 0L
    while (waited < millis) {
        Thread.sleep(20)
        // Runs only tasks already due. The sleep is what gives background threads time to post
        // them.
        ShadowLooper.idleMainLooper()
        waited += 20
    }
}

/**
 * Polls [block] until it gives something other than null or false, and returns that. Between tries the
 * main looper runs what is due: by default settle(50) with its clock standing, 200 tries; with
 * [advanceClock] a 20 ms sleep and the clock moved on 50 ms (so delayed posts run), 250 tries.
 * Fails naming [what] when given, and the latest toast if there is one.
 */
fun <T : Any> waitFor(what: String? = null, advanceClock: Boolean = false, block: () -> T?): T {
    // By default 200 × settle(50), about 12 s of sleep. With advanceClock, 250 × 20 ms gives 5 s
    // of sleep and 12.5 s of looper time.
    repeat(if (advanceClock) 250 else 200) {
        // A Boolean block returns true. False, like null, means try again.
        block()?.takeIf { it != false }?.let { return it }
        if (advanceClock) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        } else {
            settle(50)
        }
    }
    throw AssertionError("timed out" + what?.let { " waiting for $it" }.orEmpty() +
        ShadowToast.getTextOfLatestToast()?.let { "; last toast: $it" }.orEmpty())
}

/** Observes until a value satisfying [ready] arrives (at most 5 s) and returns it. */
fun <T> LiveData<T>.await(ready: (T) -> Boolean = { true }): T {
    var last: T? = null
    val observer = androidx.lifecycle.Observer<T> { last = it }
    observeForever(observer)
    try {
        // 250 × settle(20) gives the 5 s limit. A null value never counts as ready.
        for (i in 0 until 250) {
            last?.let { if (ready(it)) return it }
            settle(20)
        }
        throw AssertionError("no value: $last")
    } finally {
        // Removed on return and on timeout alike, so no observer outlives the call.
        removeObserver(observer)
    }
}

/** ActivityIni started from its own intent carrying [extras], as a launcher or notification starts it. */
fun ini(vararg extras: Pair<String, Any?>): ActivityIni {
    val intent = Intent(app, ActivityIni::class.java).putExtras(bundleOf(*extras))
    return Robolectric.buildActivity(ActivityIni::class.java, intent).setup().get()
}

/** The AlertDialog of the DialogFragment shown under [tag], once its show listener ran. */
fun FragmentActivity.shownDialog(tag: String = "dialog"): AlertDialog {
    // Three 20 ms steps for the show listener. The casts throw if no fragment is under tag or its
    // dialog is not an AlertDialog.
    settle(60)
    return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
}

val AlertDialog.message: String get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** Rows of the list now shown, after a layout pass. */
fun ActivityMain.listRows(): List<RecyclerView.ViewHolder> {
    val list = supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        .findViewById<RecyclerView>(R.id.recycler)!!
    waitFor("list rows") { (list.adapter?.itemCount ?: 0) > 0 }
    // The list has no size of its own here. An exact 1080 × 8000 px pass binds every row that
    // fits, and the !! below throws for any row past 8000 px.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 8000)
    return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!! }
}

/** The topics subscribed now: the FirebaseMessaging stand-in keeps them in a private set with no getter. */
@Suppress("UNCHECKED_CAST")
fun topics(): Set<String> {
    val set = FirebaseMessaging::class.java.getDeclaredField("topics").apply { isAccessible = true }
        .get(FirebaseMessaging.getInstance()) as Set<String>
    // Copies under the set's own lock, as iterating a synchronized set requires.
    return synchronized(set) { set.toSet() }
}
