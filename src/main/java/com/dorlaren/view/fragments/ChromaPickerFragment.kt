/*
 * Loads a configuration from its arguments, builds the zone list, mode carousel, hue wheel, colour
 * library, number pad and property controls, then writes each user edit into that configuration
 * object and reports it to the host activity. selectedZoneIndex and selectedChromaMode are the
 * shared state: zone and mode snaps update them and refill the controls. The settingControls flag
 * keeps control listeners from turning those refills into edits. setCurrentModeProperties needs
 * the wheel and library adapter, so it runs after the setUp calls.
 */
package com.dorlaren.view.fragments

import android.content.ClipData
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.R
import com.dorlaren.helper.TrashDragListner
import com.dorlaren.model.ChromaConfiguration
import com.dorlaren.model.ChromaKitMode
import com.dorlaren.model.ChromaZone
import com.dorlaren.model.properties.ChromaModeProperty
import com.dorlaren.model.properties.ChromaProperty
import com.dorlaren.utils.getHexString
import com.dorlaren.view.adapters.ChromaModeCarouselAdapter
import com.dorlaren.view.adapters.ChromaSupportedEffectAdapter
import com.dorlaren.view.adapters.LibraryColorAdapter
import com.dorlaren.view.custom.HorizontalCarouselRecyclerView
import com.dorlaren.view.custom.KeyboardV4
import com.dorlaren.view.custom.NestedBottomScrollView
import com.dorlaren.view.custom.ZoneRecyclerView
import com.dorlaren.view.hue.ColorHueWheel
import com.dorlaren.view.hue.HsvColor
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The chroma picker: zones, the mode carousel and the selected mode's colours, brightness, speed and
 * direction. Every change is written into the configuration it was created with and reported to the
 * host activity through [ChromaPickerCommunicator.onChromaModeChanged].
 */
class ChromaPickerFragment : Fragment() {

    /**
     * Set once in onCreate from the arguments and changed in place by every edit; reading it
     * before onCreate throws.
     */
    lateinit var chromaConfiguration: ChromaConfiguration
        private set
    /**
     * Index into chromaConfiguration.chromaZoneList; selectZone keeps it apart from the zone
     * list's adapter position, which counts only enabled zones.
     */
    var selectedZoneIndex = 0
    /**
     * The mode at the zone's selectedModeIndex, or null when that index is out of range;
     * ChromaModeAdapterProvider reads it, so it is set in onCreate before the view is built.
     */
    var selectedChromaMode: ChromaKitMode? = null

    private lateinit var zoneAdapter: ChromaSupportedEffectAdapter
    private lateinit var modeAdapter: ChromaModeCarouselAdapter
    private lateinit var libraryAdapter: LibraryColorAdapter
    private lateinit var keyboard: KeyboardV4
    private lateinit var wheel: ColorHueWheel
    /**
     * The number-pad field last tapped; it decides whether typedColor reads the hex field or the
     * R, G and B fields.
     */
    private var editingField: EditText? = null
    /**
     * The coroutine started by the last mode snap; the next snap cancels it, and so does
     * onDestroyView.
     */
    private var fillJob: Job? = null

    /** The colour last shown on the wheel; the add slot of the library stores it. */
    private var currentColor = Color.WHITE

    /** True while the controls are set from the mode, so that their listeners report nothing. */
    private var settingControls = false

    companion object {
        private const val ARG_CONFIGURATION = "chroma_configuration"

        /**
         * The configuration travels in the arguments, so ChromaConfiguration must be Serializable.
         */
        fun newInstance(config: ChromaConfiguration): ChromaPickerFragment {
            val fragment = ChromaPickerFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_CONFIGURATION, config) }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment was created without newInstance.
        chromaConfiguration = requireArguments().getSerializable(ARG_CONFIGURATION) as ChromaConfiguration
        selectedZoneIndex = chromaConfiguration.selectedZoneIndex
        val zone = selectedZone()
        // getOrNull leaves the mode null when selectedModeIndex is past the list, e.g. for an
        // empty mode list.
        selectedChromaMode = zone.chromaModeList.getOrNull(zone.selectedModeIndex)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.ck_fragment_chroma_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpZones(view)
        setUpModes(view)
        setUpWheel(view)
        setUpLibrary(view)
        setUpNumberPad(view)
        setUpProperties(view)
        // Must come last: it uses libraryAdapter and wheel, which are lateinit and exist only
        // after setUpLibrary and setUpWheel.
        setCurrentModeProperties()
    }

    override fun onDestroyView() {
        // Cancelled before the view goes, so a delayed refill started by selectMode does not run
        // afterwards.
        fillJob?.cancel()
        super.onDestroyView()
    }

    /**
     * Throws IndexOutOfBoundsException when selectedZoneIndex is outside the zone list.
     */
    private fun selectedZone(): ChromaZone = chromaConfiguration.chromaZoneList[selectedZoneIndex]

    private fun notifyChange() {
        // Nothing is reported while no mode is selected, or when the host activity does not
        // implement ChromaPickerCommunicator.
        val mode = selectedChromaMode ?: return
        (activity as? ChromaPickerCommunicator)?.onChromaModeChanged(chromaConfiguration, selectedZoneIndex, mode)
    }

    /** The adapter position of the child nearest the list's centre. */
    private fun centredPosition(rv: RecyclerView): Int {
        // Compares each attached child's middle with the list's middle; e.g. width 1080 gives
        // centre 540, and a child spanning 400..700 (middle 550) is 10 away. With no children it
        // returns NO_POSITION (-1).
        val centre = rv.width / 2
        val child = (0 until rv.childCount).map { rv.getChildAt(it) }
            .minByOrNull { abs((it.left + it.right) / 2 - centre) } ?: return RecyclerView.NO_POSITION
        return rv.getChildAdapterPosition(child)
    }

    private fun setUpZones(view: View) {
        val rvZones = view.findViewById<ZoneRecyclerView>(R.id.rvSupportedEffects)
        zoneAdapter = ChromaSupportedEffectsAdapterProvider(this)()
        rvZones.initialize(zoneAdapter)
        zoneAdapter.updateItems(chromaConfiguration.chromaZoneList, selectedZoneIndex)
        // The centred adapter position is mapped through the enabled zones to the full-list index;
        // e.g. zones A (disabled), B and C with C centred at position 1 give index 2. NO_POSITION
        // finds no zone and nothing happens.
        rvZones.onScrollSnap = { rv ->
            val enabled = chromaConfiguration.chromaZoneList.filter { it.isEnabled }
            enabled.getOrNull(centredPosition(rv))?.let { selectZone(chromaConfiguration.chromaZoneList.indexOf(it), centredPosition(rv)) }
        }
    }

    private fun selectZone(index: Int, adapterPosition: Int) {
        // A snap back onto the current zone does nothing, so its mode list is not reset.
        if (index == selectedZoneIndex) return
        selectedZoneIndex = index
        // Stored on the configuration too, so the host finds the zone choice when it reads the
        // configuration.
        chromaConfiguration.selectedZoneIndex = index
        zoneAdapter.changeSelectedPosition(adapterPosition)
        val zone = selectedZone()
        selectedChromaMode = zone.chromaModeList.getOrNull(zone.selectedModeIndex)
        // Mode id 0 stands for no selected mode, as in ChromaModeAdapterProvider.
        modeAdapter.selectedMode = selectedChromaMode?.modeId ?: 0
        // The carousel gets the new zone's modes and is placed on its saved mode before the
        // controls are refilled and the change reported.
        modeAdapter.setItems(zone.chromaModeList, zone.selectedModeIndex)
        (requireView().findViewById<RecyclerView>(R.id.rvChromaModes).layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(zone.selectedModeIndex, 0)
        setCurrentModeProperties()
        notifyChange()
    }

    private fun setUpModes(view: View) {
        val rvModes = view.findViewById<HorizontalCarouselRecyclerView>(R.id.rvChromaModes)
        modeAdapter = ChromaModeAdapterProvider(this)()
        rvModes.initialize(modeAdapter)
        // The snap helper settles the carousel with one item centred, which centredPosition reads
        // in onScrollSnap.
        LinearSnapHelper().attachToRecyclerView(rvModes)
        val zone = selectedZone()
        modeAdapter.setItems(zone.chromaModeList, zone.selectedModeIndex)
        // Placed without a scroll, so that no snap picks another mode while the list is laid out.
        (rvModes.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(zone.selectedModeIndex, 0)
        // The centred adapter position is used directly as an index into the zone's mode list.
        rvModes.onScrollSnap = { rv -> selectMode(centredPosition(rv)) }
    }

    private fun selectMode(position: Int) {
        val zone = selectedZone()
        // Positions outside the list, including NO_POSITION when no child is attached, are
        // ignored.
        val mode = zone.chromaModeList.getOrNull(position) ?: return
        // onScrollSnap fires on every return to idle, also when the centred mode stays the same.
        if (mode === selectedChromaMode) return
        // Saved on the zone, so returning to this zone restores the mode.
        zone.selectedModeIndex = position
        selectedChromaMode = mode
        modeAdapter.selectedMode = mode.modeId
        fillJob?.cancel()
        // GlobalScope does not follow the fragment's lifecycle, so the job is kept to be cancelled
        // here and in onDestroyView.
        fillJob = GlobalScope.launch(Dispatchers.Main) { fillUIAfterDelay(this@ChromaPickerFragment) }
        notifyChange()
    }

    private fun setUpWheel(view: View) {
        wheel = view.findViewById(R.id.colorHueWheel)
        val thumb = view.findViewById<ImageView>(R.id.ivThumb)
        thumb.layoutParams = wheel.thumbLayoutParams
        // Always moves the thumb, offsetting the wheel-relative position by the wheel's left and
        // top, but applies the colour only while settingControls is false, so showColor's wheel
        // updates do not write into the mode.
        wheel.colorPointChangeListener = { position, hsvColor ->
            thumb.x = wheel.left + position.x
            thumb.y = wheel.top + position.y
            if (!settingControls) applyColor(hsvColor.rgb)
        }
        // The thumb's place depends on the wheel's size, known only once it is laid out.
        wheel.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val position = wheel.initialPosition(HsvColor().apply { rgb = currentColor })
            thumb.x = wheel.left + position.x
            thumb.y = wheel.top + position.y
        }
        wheel.setOnTouchListener { v, event ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> wheel.updateColorOnMotionOnTap(event)
                MotionEvent.ACTION_MOVE -> wheel.updateColorOnMotionOnMove(event)
            }
            // Returning true consumes every event, including ups and cancels that change no
            // colour.
            true
        }
    }

    private fun setUpLibrary(view: View) {
        val rvLibrary = view.findViewById<RecyclerView>(R.id.rvLibraryColors)
        val trash = view.findViewById<LinearLayout>(R.id.llTrash)
        libraryAdapter = LibraryColorAdapter(requireContext(), chromaConfiguration.commonLibColorList)
        rvLibrary.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rvLibrary.adapter = libraryAdapter
        libraryAdapter.setClickListener(object : LibraryColorAdapter.OnItemClickListener {
            override fun onClick(color: Int, position: Int) = showColor(color, apply = true)

            // The add slot stores currentColor, the colour last shown on the wheel or typed in.
            override fun onAdd(position: Int) = libraryAdapter.insert(currentColor)

            override fun onLongClick(view: View) {
                trash.visibility = View.VISIBLE
                view.startDragAndDrop(ClipData.newPlainText("color", ""), View.DragShadowBuilder(view), view, 0)
            }

            override fun onMute(position: Int) {
                val mode = selectedChromaMode ?: return
                // Toggles muting of the second colour and mirrors the new state on the adapter.
                mode.isSecondColorIsMuted = !mode.isSecondColorIsMuted
                libraryAdapter.enableMute = mode.isSecondColorIsMuted
                notifyChange()
            }

            override fun onAudio(position: Int) {
                // Turns user colours off for the mode; the next applyColor on a mode with colours
                // turns them on again.
                selectedChromaMode?.isUserColorModeActivated = false
                notifyChange()
            }
        })
        trash.setOnDragListener(TrashDragListner(R.drawable.ck_ic_trash_enter, R.drawable.ck_ic_trash,
            object : TrashDragListner.DropListener {
                override fun onDroped() {
                    libraryAdapter.remove()
                }
            }))
    }

    private fun setUpNumberPad(view: View) {
        keyboard = KeyboardV4(requireActivity(), view)
        for (id in intArrayOf(R.id.etColorRK, R.id.etColorGK, R.id.etColorBK, R.id.etHexTextK)) {
            view.findViewById<EditText>(id).apply {
                // The system keyboard stays hidden; a tap opens the custom pad and records the
                // field, so typedColor knows which input to read.
                showSoftInputOnFocus = false
                setOnClickListener {
                    editingField = this
                    keyboard.showCustomKeyboard(this)
                }
            }
        }
        // Enter applies the typed colour; hex input that gives null changes nothing.
        keyboard.enterListener = { typedColor(view)?.let { showColor(it, apply = true) } }
        // The pad shrinks the scroll view: keep the field being edited in sight.
        view.findViewById<NestedBottomScrollView>(R.id.nsvPicker).onNestedLayoutChange = {
            editingField?.let { field ->
                if (keyboard.isShowing) view.findViewById<NestedBottomScrollView>(R.id.nsvPicker).post {
                    // Posted so it runs after the resize, asking the parents to scroll the whole
                    // field into view.
                    field.requestRectangleOnScreen(android.graphics.Rect(0, 0, field.width, field.height))
                }
            }
        }
    }

    /** The colour typed in the hex field, or in the R, G and B fields (each 0..255). */
    private fun typedColor(view: View): Int? {
        if (editingField?.id == R.id.etHexTextK) {
            val hex = view.findViewById<EditText>(R.id.etHexTextK).text.toString().removePrefix("#")
            // Only six hex digits are accepted, and Color.BLACK's alpha bits are OR-ed in to make
            // the colour opaque; e.g. "#FF8000" gives 0xFFFF8000. Shorter or longer text, or
            // non-hex digits, give null.
            return if (hex.length == 6) hex.toIntOrNull(16)?.or(Color.BLACK) else null
        }
        // Blank or non-numeric fields read as 0, and values are clamped; e.g. 300 becomes 255.
        fun channel(id: Int) = (view.findViewById<EditText>(id).text.toString().toIntOrNull() ?: 0).coerceIn(0, 255)
        return Color.rgb(channel(R.id.etColorRK), channel(R.id.etColorGK), channel(R.id.etColorBK))
    }

    /** Sets the selected colour slot of the mode to [color] and reports it. */
    private fun applyColor(color: Int) {
        val mode = selectedChromaMode ?: return
        currentColor = color
        // Modes without colour slots still update currentColor and the fields, and the change is
        // still reported.
        if (mode.colors.isNotEmpty()) {
            // Writes only the slot chosen through the swatches; setCurrentModeProperties clamps
            // that index for modes whose colour section it shows.
            mode.colors[mode.selectedColorPosition] = color
            mode.isUserColorModeActivated = true
        }
        showColorFields(color)
        // Redrawn so the selected swatch shows the new colour.
        fillModeColors()
        notifyChange()
    }

    /** Shows [color] on the wheel and in the fields; with [apply], also sets it on the mode. */
    private fun showColor(color: Int, apply: Boolean) {
        // The old flag is restored instead of cleared, so a call from setCurrentModeProperties,
        // which already holds it set, keeps it set.
        val wasSettingControls = settingControls
        settingControls = true
        wheel.rgb = color
        settingControls = wasSettingControls
        // When apply is true, applyColor sets currentColor again and also writes the mode's slot.
        currentColor = color
        showColorFields(color)
        if (apply) applyColor(color)
    }

    private fun showColorFields(color: Int) {
        val view = view ?: return
        view.findViewById<EditText>(R.id.etColorRK).setText(Color.red(color).toString())
        view.findViewById<EditText>(R.id.etColorGK).setText(Color.green(color).toString())
        view.findViewById<EditText>(R.id.etColorBK).setText(Color.blue(color).toString())
        view.findViewById<EditText>(R.id.etHexTextK).setText(getHexString(color))
    }

    /** One swatch per colour of the mode; a tap picks the colour slot that the controls edit. */
    private fun fillModeColors() {
        val mode = selectedChromaMode ?: return
        val row = view?.findViewById<LinearLayout>(R.id.llModeColors) ?: return
        // Rebuilt from scratch on each call, so the swatches match mode.colors and the selected
        // index at that moment.
        row.removeAllViews()
        val size = resources.getDimensionPixelSize(R.dimen.ck_swatch_size)
        mode.colors.forEachIndexed { index, color ->
            val swatch = View(requireContext())
            swatch.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
                // The selected slot gets a white ring an eighth of the swatch size wide; e.g. a 48
                // px swatch gets a 6 px stroke and a 12 px gap to the next one.
                if (index == mode.selectedColorPosition) setStroke(size / 8, Color.WHITE)
            }
            swatch.contentDescription = getHexString(color)
            swatch.setOnClickListener {
                // Makes this the slot applyColor writes, then shows its colour without changing
                // the mode.
                mode.selectedColorPosition = index
                fillModeColors()
                showColor(color, apply = false)
            }
            row.addView(swatch, LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 4 })
        }
    }

    private fun setUpProperties(view: View) {
        fun onSeek(id: Int, property: ChromaProperty) {
            view.findViewById<SeekBar>(id).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Ignored while setCurrentModeProperties sets progress from the mode.
                    if (settingControls) return
                    // The brightness is the zone's: every mode of the selected zone gets it.
                    val modes = if (property == ChromaProperty.BRIGHTNESS) selectedZone().chromaModeList else listOfNotNull(selectedChromaMode)
                    // Modes that lack the property are skipped.
                    modes.forEach { mode -> property(property, mode)?.value = progress }
                    notifyChange()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        onSeek(R.id.sbBrightness, ChromaProperty.BRIGHTNESS)
        onSeek(R.id.sbSpeed, ChromaProperty.SPEED)
        // Only rbDirectionRight stores 1; any other checked id, including -1 when the group is
        // cleared, stores 0.
        view.findViewById<RadioGroup>(R.id.rgDirection).setOnCheckedChangeListener { _, checkedId ->
            if (settingControls) return@setOnCheckedChangeListener
            // 0 is left to right (in), 1 right to left (out).
            property(ChromaProperty.DIRECTION_IN_OUT)?.value = if (checkedId == R.id.rbDirectionRight) 1 else 0
            notifyChange()
        }
    }

    /**
     * Finds the property by id in the mode's list; null when the mode is null or lacks it, which
     * the callers treat as a hidden control.
     */
    private fun property(id: ChromaProperty, mode: ChromaKitMode? = selectedChromaMode): ChromaModeProperty? =
        mode?.modeProperties?.firstOrNull { it.id == id }

    /**
     * Shows the controls of the selected mode, set to its values.
     */
    fun setCurrentModeProperties() {
        val view = view ?: return
        val mode = selectedChromaMode ?: return
        // Held until the end, so the seek bar, radio and wheel listeners triggered by the
        // assignments below do not report them as edits.
        settingControls = true
        view.findViewById<TextView>(R.id.tvModeName).text = mode.chromaName
        // The colour section is shown only for modes with a user selection and at least one
        // colour.
        val hasColors = mode.hasUserSelection && mode.colors.isNotEmpty()
        view.findViewById<View>(R.id.llColorSection).visibility = if (hasColors) View.VISIBLE else View.GONE
        if (hasColors) {
            // Clamps a stale index, e.g. 3 on a two-colour mode becomes 1, before it indexes
            // colors.
            mode.selectedColorPosition = mode.selectedColorPosition.coerceIn(mode.colors.indices)
            // Mute acts on a second colour, so it is offered only when there are two or more.
            libraryAdapter.setHasMute(mode.colors.size > 1)
            libraryAdapter.setHas7color(mode.hasFirmwareColor)
            libraryAdapter.enableMute = mode.isSecondColorIsMuted
            fillModeColors()
            showColor(mode.colors[mode.selectedColorPosition], apply = false)
        }
        for ((property, group, control) in listOf(
            Triple(ChromaProperty.BRIGHTNESS, R.id.llBrightness, R.id.sbBrightness),
            Triple(ChromaProperty.SPEED, R.id.llSpeed, R.id.sbSpeed)
        )) {
            val value = property(property)
            view.findViewById<View>(group).visibility = if (value != null) View.VISIBLE else View.GONE
            // Setting progress here triggers onProgressChanged, which returns early because
            // settingControls is true.
            value?.let { view.findViewById<SeekBar>(control).progress = it.value }
        }
        val direction = property(ChromaProperty.DIRECTION_IN_OUT)
        view.findViewById<View>(R.id.llDirection).visibility = if (direction != null) View.VISIBLE else View.GONE
        direction?.let {
            view.findViewById<RadioGroup>(R.id.rgDirection)
                .check(if (it.value == 0) R.id.rbDirectionLeft else R.id.rbDirectionRight)
        }
        settingControls = false
    }
}
