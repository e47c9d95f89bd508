@file:OptIn(InternalCoroutinesApi::class)

package app.mainthread

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Extension of [MainCoroutineDispatcher] with delay support.
 */
sealed class HandlerDispatcher : MainCoroutineDispatcher(), Delay
