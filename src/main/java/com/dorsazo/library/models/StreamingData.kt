/*
 * Holds one snapshot of streamed audio and ECG data, where each signal may be carried as 16-bit
 * samples, as raw bytes, or both, along with skin-contact and heart-rate readings. Every field is
 * nullable and defaults to null, so an instance can carry any subset of signals. equals and
 * hashCode are overridden so that array fields are compared by content rather than by reference.
 * Both methods walk the same set of fields in the same order, so equal instances always hash
 * alike.
 */
package com.dorsazo.library.models

/**
 * As a data class, copy() and the componentN functions pass the array references through, so
 * copies share the same arrays. Mutating one of those arrays after the instance is used as a hash
 * key changes its hashCode. The timestamp defaults to System.nanoTime(), which counts from an
 * arbitrary origin and is only meaningful as a difference against other nanoTime readings in the
 * same process. Two instances built separately will almost always differ in timestamp, so they
 * will not compare equal even when their arrays match.
 */
data class StreamingData(
    val timestamp: Long = System.nanoTime(),
    val filteredAudio: ShortArray? = null,
    val filteredAndNormalizedAudio: ShortArray? = null,
    val filteredEcgLeadOne: ShortArray? = null,
    val filteredEcgLeadTwo: ShortArray? = null,
    val filteredEcgLeadThree: ShortArray? = null,

    val filteredAudioBytes: ByteArray? = null,
    val filteredAndNormalizedAudioBytes: ByteArray? = null,
    val filteredEcgLeadOneBytes: ByteArray? = null,
    val filteredEcgLeadTwoBytes: ByteArray? = null,
    val filteredEcgLeadThreeBytes: ByteArray? = null,

    val unfilteredAudio: ShortArray? = null,
    val unfilteredEcgLeadOne: ShortArray? = null,
    val unfilteredEcgLeadTwo: ShortArray? = null,
    val unfilteredEcgLeadThree: ShortArray? = null,

    val unfilteredAudioBytes: ByteArray? = null,
    val unfilteredEcgLeadOneBytes: ByteArray? = null,
    val unfilteredEcgLeadTwoBytes: ByteArray? = null,
    val unfilteredEcgLeadThreeBytes: ByteArray? = null,

    val delayedAudio: ShortArray? = null,
    val delayedAudioBytes: ByteArray? = null,

    val upsampledAndSpeakerOptimizedAudioData: ShortArray? = null,
    val upsampledAndSpeakerOptimizedAudioBytes: ByteArray? = null,
    val skinContact: Boolean? = null,

    val heartRateAvailable: Boolean? = null,
    val heartRate: Double? = null
) {

    // Arrays are compared by content; the normalized audio and the speaker-optimized bytes are not compared.
    override fun equals(other: Any?): Boolean {
        // The identity shortcut skips the element-by-element comparison of arrays that may be
        // large.
        if (this === other) return true
        // This is an exact class comparison. Because a data class is final, it also rejects null,
        // since other?.javaClass is then null and differs from this class.
        if (javaClass != other?.javaClass) return false

        // The smart cast cannot fail here because the class check above has already passed.
        other as StreamingData

        // The timestamp is checked first, so instances from different moments are rejected cheaply
        // before any array is scanned.
        if (timestamp != other.timestamp) return false
        // Every array field follows the same pattern: both null counts as equal, and one null with
        // the other non-null is unequal. Two non-null arrays must match in length and in every
        // element. For example, two distinct arrays holding [1, 2] are equal, while [1, 2] and [1,
        // 2, 0] are not.
        if (filteredAudio != null) {
            if (other.filteredAudio == null) return false
            if (!filteredAudio.contentEquals(other.filteredAudio)) return false
        } else if (other.filteredAudio != null) return false
        if (filteredEcgLeadOne != null) {
            if (other.filteredEcgLeadOne == null) return false
            if (!filteredEcgLeadOne.contentEquals(other.filteredEcgLeadOne)) return false
        } else if (other.filteredEcgLeadOne != null) return false
        if (filteredEcgLeadTwo != null) {
            if (other.filteredEcgLeadTwo == null) return false
            if (!filteredEcgLeadTwo.contentEquals(other.filteredEcgLeadTwo)) return false
        } else if (other.filteredEcgLeadTwo != null) return false
        if (filteredEcgLeadThree != null) {
            if (other.filteredEcgLeadThree == null) return false
            if (!filteredEcgLeadThree.contentEquals(other.filteredEcgLeadThree)) return false
        } else if (other.filteredEcgLeadThree != null) return false
        if (filteredAudioBytes != null) {
            if (other.filteredAudioBytes == null) return false
            if (!filteredAudioBytes.contentEquals(other.filteredAudioBytes)) return false
        } else if (other.filteredAudioBytes != null) return false
        if (filteredEcgLeadOneBytes != null) {
            if (other.filteredEcgLeadOneBytes == null) return false
            if (!filteredEcgLeadOneBytes.contentEquals(other.filteredEcgLeadOneBytes)) return false
        } else if (other.filteredEcgLeadOneBytes != null) return false
        if (filteredEcgLeadTwoBytes != null) {
            if (other.filteredEcgLeadTwoBytes == null) return false
            if (!filteredEcgLeadTwoBytes.contentEquals(other.filteredEcgLeadTwoBytes)) return false
        } else if (other.filteredEcgLeadTwoBytes != null) return false
        if (filteredEcgLeadThreeBytes != null) {
            if (other.filteredEcgLeadThreeBytes == null) return false
            if (!filteredEcgLeadThreeBytes.contentEquals(other.filteredEcgLeadThreeBytes)) return false
        } else if (other.filteredEcgLeadThreeBytes != null) return false
        if (unfilteredAudio != null) {
            if (other.unfilteredAudio == null) return false
            if (!unfilteredAudio.contentEquals(other.unfilteredAudio)) return false
        } else if (other.unfilteredAudio != null) return false
        if (unfilteredEcgLeadOne != null) {
            if (other.unfilteredEcgLeadOne == null) return false
            if (!unfilteredEcgLeadOne.contentEquals(other.unfilteredEcgLeadOne)) return false
        } else if (other.unfilteredEcgLeadOne != null) return false
        if (unfilteredEcgLeadTwo != null) {
            if (other.unfilteredEcgLeadTwo == null) return false
            if (!unfilteredEcgLeadTwo.contentEquals(other.unfilteredEcgLeadTwo)) return false
        } else if (other.unfilteredEcgLeadTwo != null) return false
        if (unfilteredEcgLeadThree != null) {
            if (other.unfilteredEcgLeadThree == null) return false
            if (!unfilteredEcgLeadThree.contentEquals(other.unfilteredEcgLeadThree)) return false
        } else if (other.unfilteredEcgLeadThree != null) return false
        if (unfilteredAudioBytes != null) {
            if (other.unfilteredAudioBytes == null) return false
            if (!unfilteredAudioBytes.contentEquals(other.unfilteredAudioBytes)) return false
        } else if (other.unfilteredAudioBytes != null) return false
        if (unfilteredEcgLeadOneBytes != null) {
            if (other.unfilteredEcgLeadOneBytes == null) return false
            if (!unfilteredEcgLeadOneBytes.contentEquals(other.unfilteredEcgLeadOneBytes)) return false
        } else if (other.unfilteredEcgLeadOneBytes != null) return false
        if (unfilteredEcgLeadTwoBytes != null) {
            if (other.unfilteredEcgLeadTwoBytes == null) return false
            if (!unfilteredEcgLeadTwoBytes.contentEquals(other.unfilteredEcgLeadTwoBytes)) return false
        } else if (other.unfilteredEcgLeadTwoBytes != null) return false
        if (unfilteredEcgLeadThreeBytes != null) {
            if (other.unfilteredEcgLeadThreeBytes == null) return false
            if (!unfilteredEcgLeadThreeBytes.contentEquals(other.unfilteredEcgLeadThreeBytes)) return false
        } else if (other.unfilteredEcgLeadThreeBytes != null) return false
        if (delayedAudio != null) {
            if (other.delayedAudio == null) return false
            if (!delayedAudio.contentEquals(other.delayedAudio)) return false
        } else if (other.delayedAudio != null) return false
        if (delayedAudioBytes != null) {
            if (other.delayedAudioBytes == null) return false
            if (!delayedAudioBytes.contentEquals(other.delayedAudioBytes)) return false
        } else if (other.delayedAudioBytes != null) return false
        if (upsampledAndSpeakerOptimizedAudioData != null) {
            if (other.upsampledAndSpeakerOptimizedAudioData == null) return false
            if (!upsampledAndSpeakerOptimizedAudioData.contentEquals(other.upsampledAndSpeakerOptimizedAudioData)) return false
        } else if (other.upsampledAndSpeakerOptimizedAudioData != null) return false
        // The nullable scalar readings compare by value, and null equals only null.
        if (skinContact != other.skinContact) return false
        if (heartRateAvailable != other.heartRateAvailable) return false
        if (heartRate != other.heartRate) return false

        // This line is reached only when every compared field has matched.
        return true
    }

    /**
     * The hash combines the same fields that equals checks, in the same order, using the
     * multiply-by-31-then-add scheme with Int overflow wrapping silently. A null field contributes
     * 0. Any field added to or removed from equals must be changed here too, or equal instances
     * could produce different hashes.
     */
    override fun hashCode(): Int {
        // Long.hashCode folds the high and low 32 bits of the timestamp together with xor, so
        // nanoTime values that differ only in their high bits still yield different starting
        // hashes.
        var result = timestamp.hashCode()
        // contentHashCode hashes the elements rather than the array identity, matching
        // contentEquals in equals. For example, if result is 1 and filteredAudio hashes to 7,
        // result becomes 31 * 1 + 7 = 38.
        result = 31 * result + (filteredAudio?.contentHashCode() ?: 0)
        result = 31 * result + (filteredEcgLeadOne?.contentHashCode() ?: 0)
        result = 31 * result + (filteredEcgLeadTwo?.contentHashCode() ?: 0)
        result = 31 * result + (filteredEcgLeadThree?.contentHashCode() ?: 0)
        result = 31 * result + (filteredAudioBytes?.contentHashCode() ?: 0)
        result = 31 * result + (filteredEcgLeadOneBytes?.contentHashCode() ?: 0)
        result = 31 * result + (filteredEcgLeadTwoBytes?.contentHashCode() ?: 0)
        result = 31 * result + (filteredEcgLeadThreeBytes?.contentHashCode() ?: 0)
        result = 31 * result + (unfilteredAudio?.contentHashCode() ?: 0)
        result = 31 * result + (unfilteredEcgLeadOne?.contentHashCode() ?: 0)
        result = 31 * result + (unfilteredEcgLeadTwo?.contentHashCode() ?: 0)
        result = 31 * result + (unfilteredEcgLeadThree?.contentHashCode() ?: 0)
        result = 31 * result + (unfilteredAudioBytes?.contentHashCode() ?: 0)
        result = 31 * result + (unfilteredEcgLeadOneBytes?.contentHashCode() ?: 0)
        result = 31 * result + (unfilteredEcgLeadTwoBytes?.contentHashCode() ?: 0)
        result = 31 * result + (unfilteredEcgLeadThreeBytes?.contentHashCode() ?: 0)
        result = 31 * result + (delayedAudio?.contentHashCode() ?: 0)
        result = 31 * result + (delayedAudioBytes?.contentHashCode() ?: 0)
        result = 31 * result + (upsampledAndSpeakerOptimizedAudioData?.contentHashCode() ?: 0)
        // After the 19 array steps, the three scalar readings are folded in last. With every field
        // other than the timestamp null, the result is the timestamp hash multiplied by 31
        // twenty-two times, wrapped to Int.
        result = 31 * result + (skinContact?.hashCode() ?: 0)
        result = 31 * result + (heartRateAvailable?.hashCode() ?: 0)
        result = 31 * result + (heartRate?.hashCode() ?: 0)
        return result
    }
}
