/*
 * Adds no members of its own, so an implementer supplies only what ParticipantEventCallback
 * declares.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

interface TransferCallback : ParticipantEventCallback
