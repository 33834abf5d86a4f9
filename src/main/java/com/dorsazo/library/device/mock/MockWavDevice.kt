package com.dorsazo.library.device.mock

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.launch
import androidx.fragment.app.Fragment
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.MockWavADPCMManager
import com.dorsazo.library.R
import com.dorsazo.library.device.EDDevice
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Interface to implement a mock device to test the edge cases and request wav files.
 */
interface MockWavDevice : ActivityResultCallback<List<Uri>> {

    /**
     * The context where the mock ADPCMManager is going to be created
     */
    val mockContext: Context

    /**
     * If the file must have used the filtered wav file or the unfiltered wav file
     */
    var filtered: Boolean

    /**
     * If on body simulation should be played or not
     */
    var onBodySimulatedState: Boolean

    /**
     * The optional temp ecg wav file
     */
    var tempEcgLead1File: File?

    /**
     * The optional temp ecg wav file
     */
    var tempEcgLead2File: File?

    /**
     * The pcg wav file to be taken into account
     */
    var tempPcgFile: File

    /**
     * Listens when the selection of wav file failed
     */
    var wavFileSelectionFailureListener: WavFileSelectionFailureListener?

    /**
     * When the selection of wav files is complete
     */
    fun onWavFilesSelected(pcg: Boolean, ecg: Boolean, ecgLead2: Boolean)

    /**
     * Interface that should be implemented if you want to be informed about a failed wav file selection
     */
    fun interface WavFileSelectionFailureListener {
        /**
         * Called when necessary wav files could not be selected
         */
        fun onSelectionFailed()
    }

    /**
     * Handler when a file or multiple files are selected
     */
    override fun onActivityResult(result: List<Uri>) {
        val contentResolver = mockContext.contentResolver
        // URIs the contract rejects are dropped without notice. If none remain, onWavFilesSelected
        // still fires with all flags false.
        val validUris = result.filterTo(mutableListOf()) { uri ->
            GetWavContentContract.matches(contentResolver, uri)
        }

        // These variables store the status of which (if any) wav file was selected with the
        // given filename
        var fileSelectionSuccess = false
        var ecgLeadFileSelectionSuccess = false
        var ecgLead2FileSelectionSuccess = false
        // A later URI with the same role replaces the earlier temp file, and the earlier copy
        // stays on disk until exit.
        for (uri in validUris) {
            val returnCursor = contentResolver.query(uri, null, null, null, null)
            returnCursor?.apply {
                val nameIndex = getColumnIndex(OpenableColumns.DISPLAY_NAME)
                moveToFirst()
                val fileName = getString(nameIndex)
                close()

                // Derive the filter state from the file name until the PCG wav file was found
                if (!fileSelectionSuccess) {
                    // Only the PCG name can set this to true. Until a PCG file is copied, every
                    // other file sets filtered to false, so with no PCG selected filtered ends
                    // false.
                    filtered = fileName == "filteredtemp_record_audio.wav"
                }

                // Copy the selected file into a temp file depending on its name
                when (fileName) {
                    "filteredtemp_record_audio.wav", "unfilteredtemp_record_audio.wav" -> {
                        // The property points at the new temp file before the copy. If the stream
                        // can't be opened, the file stays empty and only the success flag shows
                        // it.
                        tempPcgFile = File.createTempFile("tempPcgFile", ".wav")
                        contentResolver.openInputStream(uri)?.use {
                            Files.copy(it, tempPcgFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                            tempPcgFile.deleteOnExit()
                            fileSelectionSuccess = true
                        }
                    }

                    "filteredtemp_record_ecg.wav", "unfilteredtemp_record_ecg.wav" -> {
                        val file = File.createTempFile("tempEcgLead1File", ".wav")
                        contentResolver.openInputStream(uri)?.use {
                            Files.copy(
                                it,
                                file.toPath(),
                                StandardCopyOption.REPLACE_EXISTING
                            )
                            file.deleteOnExit()
                            ecgLeadFileSelectionSuccess = true
                        }
                        // Assigned even when the stream could not be opened, so the file may be
                        // empty; ecgLeadFileSelectionSuccess tells which.
                        tempEcgLead1File = file
                    }

                    "filteredtemp_record_ecg_lead2.wav", "unfilteredtemp_record_ecg_lead2.wav" -> {
                        val file = File.createTempFile("tempEcgLead2File", ".wav")
                        contentResolver.openInputStream(uri)?.use {
                            Files.copy(
                                it,
                                file.toPath(),
                                StandardCopyOption.REPLACE_EXISTING
                            )
                            file.deleteOnExit()
                            ecgLead2FileSelectionSuccess = true
                        }
                        // Same as lead 1: the file may be empty, and ecgLead2FileSelectionSuccess
                        // tells which.
                        tempEcgLead2File = file
                    }
                }
            }
        }

        onWavFilesSelected(fileSelectionSuccess, ecgLeadFileSelectionSuccess, ecgLead2FileSelectionSuccess)
    }

    // region provider

    fun getMockWavAdpcmManager(device: EDDevice): ADPCMManager {
        // Uses whichever files onActivityResult or useRawFiles last set, so one of them must run
        // first. Filters are reset and the stats logger started before the files are handed over.
        val mockWavAdpcmManager = MockWavADPCMManager(device)
        device.resetFilters()
        device.startADPCMStatsLogger()
        mockWavAdpcmManager.setWavFiles(
            filtered,
            tempPcgFile,
            tempEcgLead1File,
            tempEcgLead2File,
            onBodySimulatedState
        )
        return mockWavAdpcmManager
    }

    /**
     * Copies the raw wav resources into temp [File]s
     */
    fun useRawFiles(context: Context, ecgLead1: Boolean = false, ecgLead2: Boolean = false) {

        val resources = context.resources
        tempPcgFile = File.createTempFile("tempPcgFile", ".wav")

        // A lead 2 file is only created together with lead 1. When a flag is false, a file left
        // from an earlier call is not cleared and gets the raw data copied into it below.
        if (ecgLead1) {
            tempEcgLead1File = File.createTempFile("tempEcgLead1File", ".wav")
            if (ecgLead2) {
                tempEcgLead2File = File.createTempFile("tempEcgLead2File", ".wav")
            }
        }

        // Copy the file contents into these
        if (filtered) {
            resources.openRawResource(R.raw.filteredtemp_record_audio).use {
                Files.copy(
                    it,
                    tempPcgFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
            tempEcgLead1File?.apply {
                resources.openRawResource(R.raw.filteredtemp_record_ecg).use {
                    Files.copy(
                        it,
                        toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            }
            tempEcgLead2File?.apply {
                resources.openRawResource(R.raw.filteredtemp_record_ecg_lead2).use {
                    Files.copy(
                        it,
                        toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            }
        } else {
            resources.openRawResource(R.raw.unfilteredtemp_record_audio).use {
                Files.copy(
                    it,
                    tempPcgFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
            tempEcgLead1File?.apply {
                resources.openRawResource(R.raw.unfilteredtemp_record_ecg).use {
                    Files.copy(
                        it,
                        toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            }
            tempEcgLead2File?.apply {
                resources.openRawResource(R.raw.unfilteredtemp_record_ecg_lead2).use {
                    Files.copy(
                        it,
                        toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            }
        }
        // These temp files are deleted only when the JVM exits normally, so each call adds files
        // until then.
        tempPcgFile.deleteOnExit()
        tempEcgLead1File?.deleteOnExit()
        tempEcgLead2File?.deleteOnExit()
    }

    /**
     * Expects a launcher from register; the picked URIs arrive in the callback given there.
     */
    fun connect(launcher: ActivityResultLauncher<Unit>) {
        launcher.launch()
    }

    /**
     * Use raw wav-Files
     *
     * @param filtered: [Boolean] represents if these are the filtered or unfiltered files.
     * The file names in the resources looks as follows:
     *
     * filteredtemp_record_audio.wav & unfilteredtemp_record_audio.wav
     * filteredtemp_record_ecg.wav & unfilteredtemp_record_ecg.wav
     * filteredtemp_record_ecg_lead2.wav & unfilteredtemp_record_ecg_lead2.wav
     */
    fun connect(filtered: Boolean) {
        this.filtered = filtered
        // The ECG leads the device records are loaded with the PCG file, as the Duo and Duo 3
        // managers require them. connect is only reached when this object is also an EDDevice.
        val ecgChannels = (this as? EDDevice)?.numberOfECGChannels ?: 0
        useRawFiles(mockContext, ecgLead1 = ecgChannels >= 1, ecgLead2 = ecgChannels >= 2)
        (this as? EDDevice)?.connect()
    }

    // endregion

    companion object {
        fun register(
            activity: ComponentActivity,
            callback: ActivityResultCallback<List<Uri>>
        ): ActivityResultLauncher<Unit> {
            // AndroidX requires this registration before the activity or fragment is started.
            return activity.registerForActivityResult(GetWavContentContract(), callback)
        }
        fun register(
            fragment: Fragment,
            callback: ActivityResultCallback<List<Uri>>
        ): ActivityResultLauncher<Unit> {
            return fragment.registerForActivityResult(GetWavContentContract(), callback)
        }
        fun updateOnBodySimulatedState(device: EDDevice, state: Boolean) {
            // Other mock types ignore the state. It reaches the wav manager only at the next
            // getMockWavAdpcmManager call.
            if (device is MockWavDevice && device.type == EDBLEDeviceType.DUO_3) {
                device.onBodySimulatedState = state
            }
        }
    }
}
