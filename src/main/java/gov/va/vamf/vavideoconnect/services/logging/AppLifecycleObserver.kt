package gov.va.vamf.vavideoconnect.services.logging

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.volley.toolbox.Volley
import dagger.hilt.android.qualifiers.ApplicationContext
import gov.va.vamf.vavideoconnect.services.config.ConfigService
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import javax.inject.Inject

/**Lifecycle observer that refreshes the config vars on start while no call is connected and the screen is on */
class AppLifecycleObserver @Inject constructor(@ApplicationContext private val context: Context, private val configService: ConfigService) : DefaultLifecycleObserver {
    private var wasScreenOn = true

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Runs on every start. The config fetch is skipped while a call is connected or when no
        // display is on, and each fetch builds a fresh Volley request queue.
        if (!CallService.isConnected && isScreenOn()) {
            // not in the middle of a call and a display is on: fetch the init config vars again
            configService.getInitConsulVars(Volley.newRequestQueue(context.applicationContext))
        }
    }

    /**
     * Asks the display service on every call, so the answer reflects the display state at that
     * moment.
     */
    private fun isScreenOn():Boolean {
        val dm: DisplayManager =
            context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // One display in the on state is enough to return true. Doze, off, or an empty display
        // list all give false.
        for (display in dm.displays) {
            if (display.state == Display.STATE_ON) {
                wasScreenOn = true
                return true
            }
        }
        wasScreenOn = false
        return false
    }
}
