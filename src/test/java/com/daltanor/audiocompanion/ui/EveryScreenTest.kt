/*
 * Scans the compiled class files for the app's concrete Activity and Service classes and requires
 * that each one is declared in the manifest. It then sets up every declared activity with the mask
 * connected. A failure counts only if its cause chain holds a missing resource, an inflation
 * error, a missing activity or a missing class; any other exception from an activity is ignored.
 */
package com.daltanor.audiocompanion.ui

import android.app.Activity
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Looper
import android.view.InflateException
import com.daltanor.audiocompanion.standin.StandInMask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Modifier

/**
 * Every screen of the app opens (stand-in mask connected) without a missing resource, layout or
 * manifest entry, and every activity and service class of the app is in the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class EveryScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Walks the cause chain recursively, so a missing resource wrapped inside another exception
     * still counts.
     */
    private fun isMissingPart(error: Throwable?): Boolean = error != null && (error is Resources.NotFoundException ||
        error is InflateException || error is ActivityNotFoundException || error is ClassNotFoundException ||
        isMissingPart(error.cause))

    @Test
    fun everyActivityAndServiceIsInTheManifestAndEveryScreenOpens() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES)
        val declared = (info.activities.map { it.name } + info.services.map { it.name }).toSet()

        // The compiled classes are read from this path, relative to the directory the tests run
        // in.
        val classes = File("target/classes")
        val components = listOf("com/daltanor", "com/tallavik", "com/dorlaren").flatMap { File(classes, it).walk().toList() }
            .filter { it.name.endsWith(".class") && !it.name.contains('$') }
            .map { Class.forName(it.relativeTo(classes).path.removeSuffix(".class").replace(File.separatorChar, '.')) }
            .filter { (Activity::class.java.isAssignableFrom(it) || Service::class.java.isAssignableFrom(it)) && !Modifier.isAbstract(it.modifiers) }
        // Catches a scan that found too few classes, for example because the classes directory is
        // wrong.
        assertTrue(components.size >= declared.size)
        assertEquals(emptyList<String>(), components.map { it.name }.filter { it !in declared })

        StandInMask.connectHazel(StandInMask.install())
        val failed = info.activities.mapNotNull { activity ->
            @Suppress("UNCHECKED_CAST")
            val error = runCatching {
                Robolectric.buildActivity(Class.forName(activity.name) as Class<Activity>).setup()
                shadowOf(Looper.getMainLooper()).idle()
            }.exceptionOrNull()
            // Only missing-part errors are reported, each as the activity name with its error.
            if (isMissingPart(error)) "${activity.name}: $error" else null
        }
        assertEquals(emptyList<String>(), failed)
    }
}
