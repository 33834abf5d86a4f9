/*
 * Declares one handler for each named conference event. Every handler receives the PexipEvent
 * whose data object holds the keys for that event. None of them has a default body, so an
 * implementer must supply all seventeen, even for events it ignores.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

interface PexipEventCallback {
    fun onConferenceUpdate(pexipEvent: PexipEvent)
    fun onConferenceStatus(pexipEvent: PexipEvent)
    fun onParticipantSyncBegin(pexipEvent: PexipEvent)
    fun onParticipantSyncEnd(pexipEvent: PexipEvent)
    fun onParticipantCreate(pexipEvent: PexipEvent)
    fun onParticipantDelete(pexipEvent: PexipEvent)
    fun onParticipantUpdate(pexipEvent: PexipEvent)
    fun onLiveCaptions(pexipEvent: PexipEvent)
    fun onLayout(pexipEvent: PexipEvent)
    fun onPresentationStart(pexipEvent: PexipEvent)
    fun onPresentationStop(pexipEvent: PexipEvent)
    fun onPresentationFrame(pexipEvent: PexipEvent)
    fun onMessage(pexipEvent: PexipEvent)
    fun onRefer(pexipEvent: PexipEvent)
    fun onDisconnect(pexipEvent: PexipEvent)
    fun onCallDisconnected(pexipEvent: PexipEvent)
    fun onStage(pexipEvent: PexipEvent)
}
