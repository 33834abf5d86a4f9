/*
 * Represents a recording command that is identified only by the moment it was created.
 */
package com.dorsazo.library.models

data class RecordingCommand(val timestamp:Long = System.nanoTime()) {

    /**
     * Two commands are equal only when their timestamps match. The class check rejects other types
     * and subclasses.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RecordingCommand

        return timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        return timestamp.hashCode()
    }
}
