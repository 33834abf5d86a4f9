/*
 * Starts coroutines in an injected scope on behalf of the ECTasker interface, attaching an
 * exception handler that logs the task name and prints the stack trace. Both launch and async
 * merge the caller's context with that handler and pass start and block straight through to the
 * kotlinx builders.
 */
package com.dorsazo.ekoconnect.tasker

import com.dorsazo.ekoconnect.utils.ECLogger

import javax.inject.Inject

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Default concrete implementation of the [ECTasker] entity
 *
 * @param coroutineScope The scope in which to run coroutines
 * @param logger The entity used for log lines
 */
internal class ECTaskerImpl @Inject constructor(
    override val coroutineScope: CoroutineScope,
    private val logger: ECLogger
) : ECTasker {
    companion object {
        const val DEFAULT_TASK_NAME = "DefaultTask"

        const val TAG = "ECTaskManager"

        const val NANOS_IN_MILLIS = 1000000
    }

    /**
     * Logs once per instance, when the injector constructs it.
     */
    init {
        logger.debug(TAG, "---- EkoConnect SDK Task Manager created ----")
    }

    /**
     * The handler is added after the caller's context, so it replaces any
     * CoroutineExceptionHandler the caller supplied under the same context key.
     */
    override fun launch(
        taskName: String,
        monitorOnDebug: Boolean,
        context: CoroutineContext,
        start: CoroutineStart,
        block: suspend CoroutineScope.() -> Unit
    ): Job = coroutineScope.launch(
        context + CoroutineExceptionHandler { _, exception ->
            logger.debug("EkoConnect", "Catch Coroutine Exception in task $taskName: $exception")
            // The log line carries only the exception's string form, so the stack trace is printed
            // separately to standard error.
            exception.printStackTrace()
        },
        start,
        block
    )

    override fun <T> async(
        taskName: String,
        monitorOnDebug: Boolean,
        context: CoroutineContext,
        start: CoroutineStart,
        block: suspend CoroutineScope.() -> T
    ): Deferred<T> = coroutineScope.async(
        context + CoroutineExceptionHandler { _, exception ->
            logger.debug("EkoConnect", "Catch Coroutine Exception in task $taskName: $exception")
            exception.printStackTrace()
        },
        start,
        block
    )
}
