/*
 * Lists the conference resolutions from smallest to largest. Each one gives its pixel size, its
 * neighbours in that order for raising or lowering quality, and a short label.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

/**
 * Valid resolution values that a conference is able to use.
 */
enum class Resolution {
    QCIF,
    P144,
    P288,
    P448,
    P576,
    P720;

    val width
        get() = when (this) {
            QCIF -> 176
            P144 -> 256
            P288 -> 512
            P448 -> 768
            P576 -> 1024
            P720 -> 1280
        }

    val height
        get() = when (this) {
            QCIF -> 144
            P144 -> 144
            P288 -> 288
            P448 -> 448
            P576 -> 576
            P720 -> 720
        }

    /**
     * Moves one level up in declaration order. P720 has no level above it, so callers get null
     * there, just as QCIF gives null when downgraded.
     */
    val upgradedResolution
        get () = when (this) {
            QCIF ->  P144
            P144 ->  P288
            P288 ->  P448
            P448 ->  P576
            P576 ->  P720
            P720 ->  null
        }

    val downgradedResolution
        get () = when (this) {
            QCIF ->  null
            P144 ->  QCIF
            P288 ->  P144
            P448 ->  P288
            P576 ->  P448
            P720 ->  P576
        }

    /**
     * Integer count of 16x16 blocks per frame. For QCIF, 176*144/256 = 99, so maxMbps is 30*99 =
     * 2970. For P720 the count is 3600 and maxMbps is 108000.
     */
    private val maxFs get() = (this.width * this.height) / 256
    val maxMbps get() =  30 * maxFs

    /**
     * Every label except QCIF differs from the enum name, so code that parses a label back to a
     * value must not use valueOf.
     */
    override fun toString(): String {
        return when (this) {
            QCIF -> "QCIF"
            P144 -> "144p"
            P288 -> "288p"
            P448 -> "448p"
            P576 -> "576p"
            P720 -> "720p"
        }
    }

    companion object {
        val count = Resolution.values().count()
    }
}
