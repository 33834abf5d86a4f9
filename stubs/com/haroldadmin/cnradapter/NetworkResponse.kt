// Stand-in for com.haroldadmin.cnradapter (NetworkResponse), which no registry here serves.
// Only the four cases the SDK branches on, written from its callers.
package com.haroldadmin.cnradapter

import java.io.IOException

sealed class NetworkResponse<out S, out E> {
    /** A 2xx response with its parsed body. */
    data class Success<S>(val body: S, val code: Int) : NetworkResponse<S, Nothing>()

    /** A non-2xx response; the error body parsed as E, or null when it is empty or unreadable. */
    data class ServerError<E>(val body: E?, val code: Int) : NetworkResponse<Nothing, E>()

    /** The request failed on the way (connection, timeout). */
    data class NetworkError(val error: IOException) : NetworkResponse<Nothing, Nothing>()

    /** Anything else, e.g. a body that can't be parsed. */
    data class UnknownError(val error: Throwable) : NetworkResponse<Nothing, Nothing>()
}
