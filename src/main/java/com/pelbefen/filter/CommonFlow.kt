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
        // An upstream error reaches onCompletion with the throwable, then catch ends the flow
        // normally, so onCompletion is called again with null.
        source.onEach {
            onEach(
                it
            )
        }
            .catch {
                onCompletion(
                    it
                )
            }
            .onCompletion {
                onCompletion(
                    null
                )
            }
            .launchIn(
                scope
            )
        // Unsubscribing cancels the whole scope, not just this collection.
        return CommonFlowSubscription {
            scope.cancel()
        }
    }
}
