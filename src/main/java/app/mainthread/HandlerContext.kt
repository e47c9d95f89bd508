/*
 * Coroutine dispatcher that runs each block by posting it to a Handler, so the work executes on
 * that handler's looper thread.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.mainthread

import android.os.Handler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Dispatches to the looper of [handler].
 */
internal class HandlerContext(private val handler: Handler) : HandlerDispatcher() {
    override val immediate: MainCoroutineDispatcher get() = this

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        // The runnable resumes the continuation directly, since it already runs on the looper. The
        // delay is capped so that uptime plus delay cannot overflow a long. Cancellation removes
        // the pending runnable.
        handler.postDelayed(block, timeMillis.coerceAtMost(Long.MAX_VALUE / 2))
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
