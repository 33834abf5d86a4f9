/*
 * Exposes a blocking coroutine runner that simply delegates to kotlinx runBlocking.
 */
package com.pelbefen.filter

import kotlinx.coroutines.CoroutineScope

public fun <T> runBlocking(block: suspend CoroutineScope.() -> T) : T {
    return kotlinx.coroutines.runBlocking {
        block()
    }
}
