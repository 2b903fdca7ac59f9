/*
 * Shows ChromaPickerDialog in a HostActivity that implements ChromaPickerCommunicator and records
 * what the dialog reports. The test builds a one-zone ChromaConfiguration with a single Static
 * mode, hands it to the dialog before show(), and drains the main looper so the nested
 * ChromaPickerFragment is created. It then moves the brightness slider, taps the notification icon
 * and the toolbar's first image button, checking that each change is written into the same mode
 * object and reported to the host.
 */
package com.dorlaren.view.dialog

import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import com.dorlaren.R
import com.dorlaren.model.ChromaConfiguration
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.model.ChromaNotificationProperty
import com.dorlaren.model.ChromaZone
import com.dorlaren.model.properties.ChromaModeProperty
import com.dorlaren.model.properties.ChromaProperty
import com.dorlaren.view.fragments.ChromaPickerCommunicator
import com.dorlaren.view.fragments.ChromaPickerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChromaPickerDialogTest {

    /**
     * The test expects the dialog to reach its host through the activity, so the activity
     * implements the communicator; each callback only counts or stores its argument.
     */
    class HostActivity : AppCompatActivity(), ChromaPickerCommunicator {
        var changes = 0
        var reported: ChromaNotificationProperty? = null
        var closed: ChromaConfiguration? = null
        override fun setNotification(notificationProperty: ChromaNotificationProperty) {
            reported = notificationProperty
        }
        override fun onClose(chromaConfiguration: ChromaConfiguration) {
            closed = chromaConfiguration
        }
        override fun onChromaModeChanged(chromaConfiguration: ChromaConfiguration, zoneIndex: Int, chromaKitMode: ChromaKitMode) {
            changes++
        }
    }

    @Test
    fun dialogShowsThePickerAndReportsToItsHost() {
        // One mode with a single brightness property at 200, so the slider's starting value can be
        // checked.
        val mode = ChromaKitMode(false, 6, "Static", 0, 0, 0, arrayListOf(Color.RED), arrayListOf(),
            arrayListOf(ChromaModeProperty(ChromaProperty.BRIGHTNESS, "Brightness", 200)), true)
        val config = ChromaConfiguration(arrayListOf(ChromaZone("Zone", arrayListOf(mode))), 0, arrayListOf(Color.BLUE))
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

        val dialog = ChromaPickerDialog.newInstance(Bundle())
        // Configuration and notification state are set before show(), so they are in place when
        // the dialog builds its views.
        dialog.setChromaConfiguration(config)
        dialog.setIsNotificationEnabled(false)
        dialog.show(host.supportFragmentManager, "picker")
        // show() commits asynchronously; idling the main looper runs that commit and creates the
        // nested fragment.
        shadowOf(Looper.getMainLooper()).idle()

        // The picker lives in the dialog's child fragment manager, not the activity's.
        val picker = dialog.childFragmentManager.findFragmentById(R.id.chroma_container) as ChromaPickerFragment
        // assertSame: the picker works on the very mode object passed in, which is why later edits
        // show up on mode.
        assertSame(mode, picker.selectedChromaMode)
        val brightness = picker.requireView().findViewById<SeekBar>(R.id.sbBrightness)
        assertEquals(200, brightness.progress)
        // Setting progress in code fires the slider listener, which must write 90 into the mode's
        // first property and report one mode change to the host.
        brightness.progress = 90
        assertEquals(90, mode.modeProperties[0].value)
        assertEquals(1, host.changes)

        dialog.requireView().findViewById<AppCompatImageView>(R.id.ivNotification).performClick()
        // Starting from disabled, one tap must turn notifications on in both the report and the
        // mode.
        assertTrue(host.reported!!.isNotificationChecked)
        assertTrue(mode.notificationEnabled)

        val toolbar = dialog.requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing must hand back the same configuration object and, once the looper runs, remove
        // the dialog.
        assertSame(config, host.closed)
        assertFalse(dialog.isAdded)
    }
}
