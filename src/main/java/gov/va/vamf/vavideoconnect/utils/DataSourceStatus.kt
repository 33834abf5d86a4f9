/*
 * Wraps a data-source result with a SUCCESS, ERROR or LOADING status, optional data and an
 * optional message; the factories decide which fields are filled.
 */
package gov.va.vamf.vavideoconnect.utils

data class DataSourceStatus<out T>(
        val status: Status,
        val data: T?,
        val message: String?) {
    enum class Status {SUCCESS, ERROR, LOADING}
    companion object {
        fun <T> success(data: T?): DataSourceStatus<T> =
            DataSourceStatus(Status.SUCCESS, data, null)

        /**
         * Error is the only factory that sets a message, and it may still carry data.
         */
        fun <T> error(message: String, data: T? = null): DataSourceStatus<T> =
                DataSourceStatus(Status.ERROR, data, message)

        fun <T> loading(data: T? = null): DataSourceStatus<T> =
                DataSourceStatus(Status.LOADING, data, null)
    }
}
