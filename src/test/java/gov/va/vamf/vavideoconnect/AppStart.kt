package gov.va.vamf.vavideoconnect

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import gov.va.vamf.vavideoconnect.ui.launch.LaunchScreen
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, as its host does it: the stand-ins run and the settings point at them, then
 * Robolectric boots the app from its manifest (MainApplication, then the launcher LaunchScreen, with
 * -Dstart.link=<https link> as its VIEW intent), starts each activity the app asks for, and writes a
 * screenshot of each screen it reaches to target/screens, with a line per screen on the console.
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.link=…] [-Dstart.seconds=20]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        @JvmStatic @BeforeClass
        fun host() = StandIns.start()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The user has granted what the app asks for, and the process starts the manifest's providers.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_PROVIDERS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        info.providers?.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }

        val link = System.getProperty("start.link")
        val intent = Intent(app, LaunchScreen::class.java).apply {
            if (link.isNullOrEmpty()) action = Intent.ACTION_MAIN else { action = Intent.ACTION_VIEW; data = Uri.parse(link) }
        }
        val folder = File("target/screens").apply { mkdirs() }
        var screen = 0
        fun show(activity: Activity) {
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(folder, "%02d-%s.png".format(++screen, activity.javaClass.simpleName))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen $screen: ${activity.javaClass.simpleName} -> ${file.path}")
        }

        show(Robolectric.buildActivity(LaunchScreen::class.java, intent).setup().get())
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "20").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val next = shadowOf(app).nextStartedActivity ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            show(Robolectric.buildActivity(type, next).setup().get())
        }
    }
}
