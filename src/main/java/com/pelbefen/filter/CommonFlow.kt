/*
 * Wraps a Flow, delegating every Flow member to it, and adds a callback-style subscribe that
 * starts collecting in the given scope. The subscription it returns cancels that whole scope. This
 * means every subscription made on one scope, and any other coroutine in it, stops together.
 */
package com.pelbefen.filter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

@OptIn(InternalCoroutinesApi::class)
public class CommonFlow<T>(
    private val source: Flow<T>,
    private val scope: CoroutineScope
) : Flow<T> by source {
    public fun subscribe(
        onEach:
        (T) -> Unit,
        onCompletion:
        (Throwable?) -> Unit
    ): CommonFlowSubscription {
        // An upstream error reaches onCompletion with the throwable; otherwise it is called with null.
        var failed = false
        // catch sits downstream of this step, so an exception thrown by the onEach callback is
        // also reported as a failure.
        source.onEach {
            onEach(
                it
            )
        }
            .catch {
                // After catch handles an error, the flow ends normally, and onCompletion would
                // fire again with null; this flag suppresses that second call.
                failed = true
                onCompletion(
                    it
                )
            }
            .onCompletion {
                // Cancellation passes through catch, so after unsubscribe the callback also
                // receives null.
                if (!failed) onCompletion(
                    null
                )
            }
            .launchIn(
                scope
            )
        return CommonFlowSubscription {
            scope.cancel()
        }
    }
}
