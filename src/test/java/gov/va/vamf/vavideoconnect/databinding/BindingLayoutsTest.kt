package gov.va.vamf.vavideoconnect.databinding

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import gov.va.vamf.vavideoconnect.R
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Inflates every binding class's layout through its static inflate(LayoutInflater), in each
 * layout variant (phone and tablet, portrait and landscape). A layout that lacks a view its binding
 * needs makes bind() throw, and a data-binding layout whose variant tag is wrong builds the wrong
 * binding class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BindingLayoutsTest {

    /** Hosts the inflation; the fragments that layouts name come up empty, so only layouts are tested. */
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_VAVideoConnect_NoActionBar)
            supportFragmentManager.fragmentFactory = object : FragmentFactory() {
                override fun instantiate(classLoader: ClassLoader, className: String): Fragment = Fragment()
            }
            super.onCreate(savedInstanceState)
        }
    }

    private val dataBindingVariants = mapOf(
        "port" to mapOf("ActivityConferenceBinding" to "ActivityConferenceBindingImpl",
            "PatientEntryLocationDetailsBinding" to "PatientEntryLocationDetailsBindingImpl"),
        "land" to mapOf("ActivityConferenceBinding" to "ActivityConferenceBindingLandImpl",
            "PatientEntryLocationDetailsBinding" to "PatientEntryLocationDetailsBindingImpl"),
        "w600dp-h900dp-port" to mapOf("ActivityConferenceBinding" to "ActivityConferenceBindingW600dpImpl",
            "PatientEntryLocationDetailsBinding" to "PatientEntryLocationDetailsBindingW600dpImpl"),
        "w600dp-land" to mapOf("ActivityConferenceBinding" to "ActivityConferenceBindingW600dpLandImpl",
            "PatientEntryLocationDetailsBinding" to "PatientEntryLocationDetailsBindingW600dpImpl"),
    )

    private fun bindingClasses(): List<Class<*>> {
        val dir = File(javaClass.classLoader!!.getResource("gov/va/vamf/vavideoconnect/databinding/ActivityMainBinding.class")!!.toURI()).parentFile
        return dir.listFiles()!!.map { it.name }
            .filter { it.endsWith("Binding.class") }
            .map { Class.forName("gov.va.vamf.vavideoconnect.databinding." + it.removeSuffix(".class")) }
            .filter { cls -> cls.methods.any { isInflate(it) } }
    }

    private fun isInflate(method: java.lang.reflect.Method) = method.name == "inflate" &&
        Modifier.isStatic(method.modifiers) && method.parameterTypes.contentEquals(arrayOf(LayoutInflater::class.java))

    @Test
    fun everyBindingInflatesInEveryVariant() {
        val classes = bindingClasses()
        assertTrue("binding classes found: ${classes.size}", classes.size >= 62)
        val failures = mutableListOf<String>()
        for ((qualifiers, impls) in dataBindingVariants) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val host = Robolectric.buildActivity(Host::class.java).setup().get()
            for (cls in classes) {
                try {
                    val binding = cls.methods.first { isInflate(it) }.invoke(null, host.layoutInflater)
                    impls[cls.simpleName]?.let { assertEquals("$qualifiers $cls", it, binding.javaClass.simpleName) }
                    shadowOf(Looper.getMainLooper()).idle() // runs the data bindings' first pass
                } catch (e: InvocationTargetException) {
                    failures += "$qualifiers ${cls.simpleName}: ${e.targetException}"
                } catch (e: AssertionError) {
                    failures += e.message ?: "$qualifiers $cls"
                }
            }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
