/*
 * Drives an Eko graph view from a stethoscope's live audio and ECG stream, following the
 * connection state passed to connectionUpdated. On connect it observes the Eko instance's
 * connected-device LiveData. For each non-null device it swaps in a fresh stream listener that
 * sends packet data to the graph. On disconnect it stops observing and pauses and clears the
 * graph. The last state is kept in connected so forceUpdate can rebind to a new view and replay
 * it.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.view.View
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

import com.dorsazo.ekoconnect.IEkoConnect
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.eventlisteners.external.ECStreamListener
import com.dorsazo.ui.graph.EkoGraphView
import com.dorsazo.ui.graph.api.EkoGraphDisplayMode

import gov.va.vamf.vavideoconnect.R

class StethoscopeController(private var view: View,
                            private val lifecycleOwner: LifecycleOwner,
                            var ekoInstance: IEkoConnect?): Stethoscope.ValueUpdated {


    private var ekoGraphView = view.findViewById<EkoGraphView>(R.id.ecGraphPlayer)
    private var connected = false
    private var deviceLiveData: LiveData<ECDevice?>? = null
    private var streamListener: ECStreamListener? = null

    override fun connectionUpdated(value: Boolean) {
        connected = value
        if(value) {
            // Old observers are removed first, so repeated true updates do not stack several
            // observers on the same LiveData.
            deviceLiveData?.removeObservers(lifecycleOwner)
            deviceLiveData = ekoInstance?.connectedDeviceLiveData
            deviceLiveData?.observe(lifecycleOwner) { device ->
                device?.let {
                    val streamListener = object: ECStreamListener{
                        override fun didUpdateSkinContact(isOnSkin: Boolean) {
                        }

                        override fun upsampledSpeakerOptimizedAudioData(audio: ShortArray?) {
                        }

                        override fun onPacketData(filteredAudio: ShortArray?, filteredECGChannels: Array<ShortArray>) {
                            // Sends the first three ECG channels to the graph along with the
                            // audio; the array is indexed directly, so it must hold at least three
                            // channels.
                            ekoGraphView?.processData(
                                filteredAudio,
                                filteredECGChannels[0],
                                filteredECGChannels[1],
                                filteredECGChannels[2]
                            )
                        }
                    }
                    device.stopStreaming()
                    ekoGraphView?.displayMode = if(device.ECGAvailable())
                        EkoGraphDisplayMode.audioAndECG
                    else
                        EkoGraphDisplayMode.audioOnly
                    // Removing the previously registered listener keeps a single listener feeding
                    // the graph when the device emits again or the controller reconnects.
                    this.streamListener?.let { device.remove(it) }
                    this.streamListener = streamListener
                    device.add(streamListener)
                    device.startStreaming()
                    ekoGraphView?.start()
                }
            }
        } else {
            deviceLiveData?.removeObservers(lifecycleOwner)
            ekoGraphView?.pause()
            ekoGraphView?.reset()
        }
    }

    fun forceUpdate(view: View) {
        this.view = view
        ekoGraphView = view.findViewById(R.id.ecGraphPlayer)
        // Replays the stored connection state, so the new graph view is either attached to the
        // stream or reset, as the old one was.
        connectionUpdated(connected)
    }

    fun updateTitle() {
        view.findViewById<TextView>(R.id.peripheral_title)?.let {
            it.text = PeripheralType.STETHOSCOPE.displayName
        }
    }
}
