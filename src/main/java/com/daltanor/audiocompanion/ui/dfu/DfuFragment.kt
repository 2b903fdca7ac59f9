/*
 * A fragment whose host activity, if it implements DfuFragmentInteraction, supplies the device
 * name and receives update-button presses. The host drives it through the public status methods,
 * and each one goes through show(): set the status text, show the update button only for an error,
 * and optionally move the progress. Progress arrives as a fraction and is shown as a whole percent
 * on both the bar and the label. All of these methods use requireView(), so they may be called
 * only while the fragment's view exists.
 */
package com.daltanor.audiocompanion.ui.dfu

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.daltanor.audiocompanion.R

/**
 * The install screen hosted by Dfuactivity: device, release notes, status (battery low, updating,
 * success, error), progress, and an update button offered again after an error.
 */
class DfuFragment : Fragment() {

    interface DfuFragmentInteraction {
        fun onUpdateStartPress()
        fun deviceName(): String
    }

    private var interaction: DfuFragmentInteraction? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast yields null for any other host; the name then shows as empty and the
        // update button does nothing.
        interaction = context as? DfuFragmentInteraction
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dfu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvDfuDevice).text = getString(R.string.dfu_device, interaction?.deviceName().orEmpty())
        view.findViewById<Button>(R.id.btDfuUpdate).setOnClickListener { interaction?.onUpdateStartPress() }
    }

    private fun show(status: Int, progress: Int? = null, updateButton: Boolean = false) {
        val view = requireView()
        view.findViewById<TextView>(R.id.tvDfuStatus).setText(status)
        view.findViewById<Button>(R.id.btDfuUpdate).visibility = if (updateButton) View.VISIBLE else View.GONE
        // Progress is given as a whole percent and converted back to a fraction; for example, 100
        // gives 1.0f, which is shown as 100%.
        progress?.let { onTotalUpdatePercent(it / 100f) }
    }

    /**
     * Start resets progress to 0 and success sets it to 100. Error and low battery leave progress
     * as it was.
     */
    fun onFirmwareUpdateStart() = show(R.string.dfu_updating, 0)

    fun onFirmwareError() = show(R.string.dfu_error, updateButton = true)

    fun onFirmwareUpdateSucess() = show(R.string.dfu_success, 100)

    fun onBatteryLow() = show(R.string.dfu_battery_low)

    fun setReleaseNotes(notes: String?) {
        // Null notes show as empty text. The notes are read as HTML, so markup is rendered, not
        // shown.
        requireView().findViewById<TextView>(R.id.tvDfuReleaseNotes).text = Html.fromHtml(notes.orEmpty(), Html.FROM_HTML_MODE_LEGACY)
    }

    /** fraction: 0..1 */
    fun onTotalUpdatePercent(fraction: Float) {
        // toInt truncates; for example, 0.456 gives 45, not 46.
        val percent = (fraction * 100).toInt()
        requireView().findViewById<ProgressBar>(R.id.pbDfu).progress = percent
        requireView().findViewById<TextView>(R.id.tvDfuPercent).text = "$percent%"
    }

    companion object {
        fun newInstance() = DfuFragment()
    }
}
