package com.dorsazo.ekoconnect.tasker

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/**
 * The entity responsible for managing and launching new coroutines
 */
interface ECTasker {
    /**
     * The scope in which this manager will run new coroutines
     */
    val coroutineScope: CoroutineScope

    /**
     * Run a new fire-and-forget coroutine to execute a given suspending [block] of code.
     *
     * See definition of the parameters in see [launch][CoroutineScope.launch] for more details
     */
    fun launch(
        taskName: String = "DefaultTask",
        monitorOnDebug: Boolean = true,
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job

    /**
     * Run a new coroutine to execute a given suspending [block] of code and return a result of type [T].
     *
     * See definition of the parameters in see [async][CoroutineScope.async] for more details
     */
    fun <T> async(
        taskName: String = "DefaultTask",
        monitorOnDebug: Boolean = true,
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> T
    ): Deferred<T>
}
