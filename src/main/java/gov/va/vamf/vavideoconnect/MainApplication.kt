/*
 * Application class that initializes the EkoConnect client on a background IO coroutine and
 * registers a process-wide lifecycle observer once Hilt has injected it.
 */
package gov.va.vamf.vavideoconnect

import com.dorsazo.ekoconnect.EkoConnect
import dagger.hilt.android.HiltAndroidApp
import gov.va.vamf.vavideoconnect.services.logging.AppLifecycleObserver
import gov.va.vamf.vavideoconnect.utils.AppSettings
import gov.va.vamf.vavideoconnect.utils.EkoKeys
import androidx.lifecycle.ProcessLifecycleOwner
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltAndroidApp
open class MainApplication : Hilt_MainApplication() {

    @Inject
    lateinit var appLifecycleObserver: AppLifecycleObserver

    override fun onCreate() {
        super.onCreate()
        // Initialization runs on the IO dispatcher and is not awaited, so onCreate returns before
        // it finishes.
        CoroutineScope(Dispatchers.IO).launch {
            EkoConnect.getInstance(this@MainApplication).initEkoConnect(
                AppSettings.url("https://dashboard.dorsazo.com/"),
                EkoKeys.key,
                EkoKeys.secret,
                "VVC Android",
                { }
            )
        }

        // This must follow super.onCreate, where the Hilt-generated base class injects
        // appLifecycleObserver.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
    }

}
