/*
 * Drives the lighting picker as a user would. The dashboard, with the mask connected, opens
 * ChromaPickerActivity from a zone's row. The tests then pick modes and touch the wheel, the
 * library and the keypad, and wait until the mask's stored effect bytes, brightness or library
 * list match. Sends reach the mask through work that is spaced on the virtual clock and runs off
 * the main thread, so every check goes through waitFor. Each test gets a fresh mask and dashboard
 * from connect.
 */
package com.daltanor.audiocompanion.ui.chroma

import android.graphics.Color
import android.inputmethodservice.KeyboardView
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.standin.StandInMask
import com.daltanor.audiocompanion.ui.dashboard.DashboardActivity
import com.daltanor.audiocompanion.ui.dashboard.optionRow
import com.daltanor.audiocompanion.ui.ui.RazerSwitch
import com.dorlaren.view.fragments.ChromaPickerFragment
import com.dorlaren.view.hue.ColorHueWheel
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The lighting picker from a lighting row of the dashboard to the stand-in mask.
 */
@RunWith(RobolectricTestRunner::class)
class ChromaPickerActivityTest {

    private lateinit var mask: StandInMask
    private lateinit var controller: ActivityController<DashboardActivity>
    /**
     * Read through the controller each time, so it follows the activity that connect sets up.
     */
    private val dashboard get() = controller.get()

    @Before
    fun connect() {
        mask = StandInMask.install()
        StandInMask.connectHazel(mask)
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
    }

    private fun row(title: String) = dashboard.optionRow(title)

    /**
     * Zone 1 is titled as the internal zone, and every other id as the external one.
     */
    private fun rowTitle(zoneId: Int) = dashboard.getString(if (zoneId == 1) R.string.zone_name_internal else R.string.zone_name_external)

    /**
     * Advances the main looper's virtual clock by millis and runs whatever falls due; 0 runs only
     * what is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The 60 s deadline is in real time, while each pass moves the virtual clock by 50 ms.
        val end = System.currentTimeMillis() + 60000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // the presenter spaces its sends on the (virtual) clock
            idle(50)
            // The real sleep gives work off the main thread time to reach the mask.
            Thread.sleep(20)
        }
    }

    /** Taps the zone's row on the dashboard and starts the picker it asks for. */
    private fun open(zoneId: Int): ChromaPickerFragment {
        // The row is tapped only once its switch shows the zone as on.
        waitFor("the row") { row(rowTitle(zoneId))?.findViewById<RazerSwitch>(R.id.switchRight)?.isChecked == true }
        row(rowTitle(zoneId))!!.performClick()
        waitFor("the picker") { shadowOf(dashboard).peekNextStartedActivity() != null }
        val intent = shadowOf(dashboard).nextStartedActivity
        // The picker is built from the very intent the row started.
        val picker = Robolectric.buildActivity(ChromaPickerActivity::class.java, intent).setup().get()
        idle(1000)
        return picker.supportFragmentManager.findFragmentById(R.id.chromaPickerContainer) as ChromaPickerFragment
    }

    private fun ChromaPickerFragment.choose(name: String) {
        // Modes are found by their display name in the first zone's mode list.
        val position = chromaConfiguration.chromaZoneList[0].chromaModeList.indexOfFirst { it.chromaName == name }
        val modes = requireView().findViewById<RecyclerView>(R.id.rvChromaModes)
        // Scrolling first makes the RecyclerView bind a holder for that position, which
        // findViewHolderForAdapterPosition needs.
        modes.scrollToPosition(position)
        idle(100)
        modes.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle(2000)
        assertEquals(name, selectedChromaMode!!.chromaName)
    }

    private fun <T : View> ChromaPickerFragment.find(id: Int): T = requireView().findViewById(id)

    /** The effect bytes of the zone: type, direction, speed, colour count, then R, G, B per colour. */
    private fun effectOf(zoneId: Int) = mask.effects[zoneId]!!

    /**
     * Byte 3 is the colour count, and colour i sits at bytes 4+3i to 6+3i; with a count of 2, the
     * second colour is bytes 7, 8 and 9. Masking with 0xFF turns the signed bytes into values from
     * 0 to 255.
     */
    private fun colorsOf(zoneId: Int): List<Int> = effectOf(zoneId).let { e ->
        (0 until e[3]).map { Color.rgb(e[4 + 3 * it].toInt() and 0xFF, e[5 + 3 * it].toInt() and 0xFF, e[6 + 3 * it].toInt() and 0xFF) }
    }

    /**
     * Tapping the field shows the keypad. Each code is sent as a down touch and an up touch at the
     * centre of the first key that carries it, so an unknown code throws.
     */
    private fun ChromaPickerFragment.type(field: Int, vararg codes: Int) {
        find<EditText>(field).performClick()
        val pad = find<KeyboardView>(R.id.keyboardView)
        for (code in codes) {
            val key = pad.keyboard.keys.first { it.codes[0] == code }
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val now = SystemClock.uptimeMillis()
                pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, key.x + key.width / 2f, key.y + key.height / 2f, 0))
            }
        }
        idle()
    }

    @Test
    fun rowOpensThePickerOnItsZoneWithTheMasksEffect() {
        // Zone 5 opens on the mask's Wave effect and zone 1 on its Spectrum effect.
        assertEquals("Wave", open(5).selectedChromaMode!!.classNameToMatch)
        assertEquals("Spectrum", open(1).selectedChromaMode!!.classNameToMatch)
    }

    @Test
    fun staticColourFromWheelLibraryHexAndRgbReachesTheMask() {
        // The library starts from the notifColors preference, here blue alone.
        PreferenceManager.getDefaultSharedPreferences(dashboard).edit().putString("notifColors", "${Color.BLUE}").apply()
        val picker = open(1)
        picker.choose("Static")
        // A value of 1 in byte 0 marks the static type in the mask's effect bytes.
        waitFor("static") { effectOf(1)[0] == 1.toByte() }

        val wheel = picker.find<ColorHueWheel>(R.id.colorHueWheel)
        val now = SystemClock.uptimeMillis()
        // A touch at the wheel's centre must give white.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.width / 2f, wheel.height / 2f, 0))
        waitFor("white from the wheel's centre") { colorsOf(1) == listOf(Color.WHITE) }

        // Library position 0 holds the blue from the preference.
        picker.find<RecyclerView>(R.id.rvLibraryColors).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.ivColor).performClick()
        waitFor("blue from the library") { colorsOf(1) == listOf(Color.BLUE) }

        // The hex field ends up holding 00FF00, which must reach the mask as green.
        picker.type(R.id.etHexTextK, *IntArray(7) { -5 }, '0'.code, '0'.code, 'F'.code, 'F'.code, '0'.code, '0'.code, -4)
        waitFor("typed hex") { colorsOf(1) == listOf(Color.GREEN) }

        picker.type(R.id.etColorRK, -5, -5, -5, '2'.code, '5'.code, '5'.code, -4)
        // Typing 255 into red on top of green gives yellow.
        waitFor("typed red") { colorsOf(1) == listOf(Color.YELLOW) }
    }

    @Test
    fun breathingAndSpectrumReachTheMask() {
        val internal = open(1)
        internal.choose("Breathing")
        // Breathing is type byte 2 and must carry two colours.
        waitFor("breathing with two colours") { effectOf(1)[0] == 2.toByte() && colorsOf(1).size == 2 }
        internal.choose("Spectrum cycling")
        waitFor("spectrum") { effectOf(1)[0] == 3.toByte() }

        val external = open(5)
        external.choose("Wave")
        external.find<RadioButton>(R.id.rbDirectionRight).isChecked = true
        external.find<SeekBar>(R.id.sbSpeed).progress = 250
        // Direction right and progress 250 must show up as the bytes type 4, direction 2 and speed
        // 10.
        waitFor("a fast wave from the right") { effectOf(5).take(3) == listOf<Byte>(4, 2, 10) }
    }

    @Test
    fun brightnessReachesTheZoneAndStaysWithTheNextEffect() {
        val picker = open(5)
        picker.find<SeekBar>(R.id.sbBrightness).progress = 100
        waitFor("brightness of zone 5") { mask.brightness[5] == 100 }
        // Zone 1 stays at 255, so the brightness change applies to one zone only.
        assertEquals(255, mask.brightness[1])
        picker.choose("Spectrum cycling")
        waitFor("spectrum after the brightness change") { effectOf(5)[0] == 3.toByte() }
        // Choosing another effect must not reset the zone's brightness.
        assertEquals(100, mask.brightness[5])
    }

    @Test
    fun libraryKeepsAddedAndDroppedColoursForTheNextOpening() {
        PreferenceManager.getDefaultSharedPreferences(dashboard).edit().putString("notifColors", "${Color.BLUE},${Color.RED}").apply()
        val picker = open(1)
        picker.choose("Static")
        val library = picker.find<RecyclerView>(R.id.rvLibraryColors)
        // Position 2 comes after the two stored colours; the list checked below shows that this
        // click added a red.
        library.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.ivColor).performClick()
        idle()
        val blue = library.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivColor)
        blue.performClick()
        // The long click starts the drag that shows the trash area.
        blue.performLongClick()
        val trash = picker.find<LinearLayout>(R.id.llTrash)
        assertEquals(View.VISIBLE, trash.visibility)
        // A full drag of the blue view onto the trash removes blue from the library.
        for (action in intArrayOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED)) {
            trash.dispatchDragEvent(DragEvent.obtain(action, 0f, 0f, 0f, 0f, 0, blue, null, null, null, null, true))
        }
        assertEquals(listOf(Color.RED, Color.RED), picker.chromaConfiguration.commonLibColorList)
        // Back closes the picker; the picker opened next must load the same list.
        picker.requireActivity().onBackPressed()

        assertEquals(listOf(Color.RED, Color.RED), open(1).chromaConfiguration.commonLibColorList)
    }

    @Test
    fun closingNamesTheNewEffectOnTheRowAndReopeningShowsIt() {
        val picker = open(1)
        picker.choose("Static")
        waitFor("static") { effectOf(1)[0] == 1.toByte() }
        picker.requireActivity().onBackPressed()
        assertTrue(picker.requireActivity().isFinishing)

        // Pausing and resuming makes the dashboard refresh its rows.
        controller.pause().resume()
        waitFor("the row") {
            row(rowTitle(1))?.findViewById<TextView>(R.id.tvOptionDescription)?.text == dashboard.getString(R.string.effect_static)
        }
        // The reopened picker selects the mode the mask now holds.
        assertEquals("Static", open(1).selectedChromaMode!!.chromaName)
    }
}
