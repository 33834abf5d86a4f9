package com.dorsazo.ekoconnect.utils

/**
 * The entity used for log lines to logcat
 */
interface ECLogger {
    /**
     * Print a debug log line
     *
     * @param tag The category in which to classify this log
     * @param message The message to print
     */
    fun debug(tag: String = "ECLogger", message: String)

    /**
     * Print an error log line
     *
     * @param tag The category in which to classify this log
     * @param message The message to print
     * @param throwable An error to print
     */
    fun error(tag: String = "ECLogger", message: String, throwable: Throwable? = null)
}
