/*
 * Receives each RecordingCommand through one callback that consumers implement.
 */
package com.dorsazo.library.interfaces

import com.dorsazo.library.models.RecordingCommand

interface EDRecordingCommandCallback {

    fun onRecordingCommand(command: RecordingCommand)

}
