/*
 * Mutable holder for the current silent signals, one per session.
 */
package gov.va.vamf.vavideoconnect.utils

import gov.va.vamf.vavideoconnect.data.model.SilentSignal

data class SilentSignalHost(
    var signals: List<SilentSignal>
)
