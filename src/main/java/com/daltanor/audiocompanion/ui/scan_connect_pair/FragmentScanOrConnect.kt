/*
 * Shows the device scan-or-connect screen and redraws it as an integer state in a shared ViewModel
 * changes. The host activity must implement ScanConnectFragmentListener, because onAttach casts
 * its context to that type. Scan control, menu visibility, tutorial and add-device actions all go
 * through that listener. The ViewModel is scoped to the activity, so the host shares its
 * prevScanValue and scanningState. The buttons branch on prevScanValue, while the observer picks
 * the scanning, success or timeout layout from scanningState. A circular progress indicator is
 * switched between indeterminate and determinate mode to show activity.
 */
package com.daltanor.audiocompanion.ui.scan_connect_pair

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDirections
import androidx.navigation.Navigation

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.customviews.RazerButton
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.audiocompanion.ui.device_selection.DeviceSelectionActivity
import com.daltanor.audiocompanion.ui.feedback.SkinnableCustomerSupport
import com.daltanor.audiocompanion.utils.setSingleOnClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FragmentScanOrConnect : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so every call through it becomes a no-op while the
     * fragment is detached.
     */
    private var listener: ScanConnectFragmentListener? = null
    /**
     * Once true, the scanningState observer stops redrawing. It is set after the cancel branch has
     * navigated away or restarted device selection, so later state changes leave this view alone.
     */
    var ignoreViewEvents = false
    /**
     * Assigned in onViewCreated; onResume and onPause rely on that having already happened.
     */
    lateinit var modelScanning: ViewModelScanningConnecting
    /**
     * Read from ARG_IS_RECONNECT in onViewCreated. scanningOrConnectingView uses its own local of
     * the same name, computed from the active audio devices.
     */
    var isReconnecting = false

    companion object {
        const val ARG_COLUMN_COUNT = "column-count"
        const val ARG_IS_RECONNECT = "arg_is_reconnect"

        /**
         * Builds the fragment with its arguments bundle; isReconnecting defaults to false when
         * omitted.
         */
        @JvmStatic
        fun newInstance(
            columnCount: Int,
            isReconnecting:Boolean = false
        ): FragmentScanOrConnect {
            return FragmentScanOrConnect().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    putBoolean(ARG_IS_RECONNECT, isReconnecting)
                }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_or_connect, container, false)
    }


    /**
     * Wires up the help link, both buttons, the state observer and the spacer, and starts the
     * progress animation straight away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val strHelpText = getString(R.string.seek_help)
        val spanString = SpannableString(strHelpText)
        arguments?.apply {
            isReconnecting = getBoolean(ARG_IS_RECONNECT)
        }
        val color = ContextCompat.getColor(requireContext(), R.color.colorLimeGreen)
        // The span covers index 0 to the full length of the help string only, so the separately
        // concatenated "can't find" prefix keeps the default text color.
        spanString.setSpan( ForegroundColorSpan(color), 0, strHelpText.length, 0)
        requireView().findViewById<MaterialTextView>(R.id.tvHelp).text = TextUtils.concat(getString(R.string.cant_find),"\t\t",spanString)
        requireView().findViewById<MaterialTextView>(R.id.tvHelp).setSingleOnClickListener {
            startActivity(
                Intent(
                    context,
                    SkinnableCustomerSupport::class.java
                )
            )
        }
        // Because the scope is the activity, the host and its other fragments get this same
        // ViewModel instance.
        modelScanning =
            ViewModelProvider(activity as AppCompatActivity).get(ViewModelScanningConnecting::class.java)
        requireView().findViewById<RazerButton>(R.id.btSearch).setOnClickListener {

            // Values -1 and 0 start a new scan and 2 skips the tutorial. Any other value, such as
            // 1, which the observer draws as scanning, acts as cancel.
            if((modelScanning.prevScanValue==0 || modelScanning.prevScanValue==-1)){
                startScan()
                return@setOnClickListener
            }else if(modelScanning.prevScanValue==2){
                listener?.skipTutorial()
            }else {
                val action: NavDirections =
                    FragmentScanOrConnectDirections.actionSecondFragmentToFirstFragment()
                // If navigation throws, the fallback stops the scan and disconnects the primary
                // device. It then prepares for a new device, forgets devices, opens device
                // selection and finishes this activity.
                try {
                    // The scan is stopped before navigating only when the host is
                    // ScanPairActivity.
                    if (requireActivity() is ScanPairActivity) {
                        stopScan()
                    }
                    Navigation.findNavController(it).navigate(action)
                } catch (ex: Exception) {
                    stopScan()
                    RazerDeviceManager.getInstance()
                        .disconnect(RazerDeviceManager.getInstance().primary)
                    RazerDeviceManager.getInstance().prepareForAddingNewDevice()
                    RazerDeviceManager.getInstance().forgetDevices()
                    startActivity(
                        Intent(
                            this@FragmentScanOrConnect.context,
                            DeviceSelectionActivity::class.java
                        )
                    )
                    requireActivity().finish()
                }
                // Runs whether navigation succeeded or the fallback ran, so the observer ignores
                // all later updates.
                ignoreViewEvents = true
            }
        }

        // After success (2) this button opens the tutorial and after a timeout (-1) it adds a new
        // device; any other value does nothing.
        requireView().findViewById<RazerButton>(R.id.btAddNew).setOnClickListener {

            if (modelScanning.prevScanValue==2) {
                listener?.gotoTutorial()
            } else if (modelScanning.prevScanValue==-1) {
                listener?.addNewDevice()
            }
        }
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed. Example: 0 or 1
        // gives the scanning view, 2 gives success, and -1 or any other value gives timeout.
        modelScanning.scanningState.observe(viewLifecycleOwner, Observer {
            if (ignoreViewEvents)
                return@Observer

            if (it == 0 || it == 1){
                scanningOrConnectingView()
            }else if (it == 2)
                successWithTutorial()
            else
                timeoutView()

        })
        startAnimation()

        // Hide the spacer on screens no larger than 1080x1920
        try {
            val metrics = DisplayMetrics()
            // If the activity is null, the !! throws and the empty catch swallows it, leaving the
            // spacer visible. Example: 1080x1920 hides the spacer, while 1080x2340 keeps it,
            // because both height and width must be within bounds.
            activity?.windowManager!!.defaultDisplay.getRealMetrics(metrics).let {
                val spacer = requireView().findViewById<View>(R.id.spacer)
                val screenSize = Pair(metrics.heightPixels, metrics.widthPixels)
                if (screenSize.first <= 1920 && screenSize.second <= 1080) {
                    spacer.visibility = View.GONE
                }

            }
        } catch (ex: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before other lifecycle work so the ViewModel knows the fragment is in the foreground
        // again.
        modelScanning.isOnPause = false
    }
    override fun onPause() {
        // Flagged before super.onPause so the ViewModel sees the pause as early as possible.
        modelScanning.isOnPause = true
        super.onPause()
    }

    /**
     * Clears both status texts, restores the "search" label and stops the indicator; button colors
     * and add-new visibility are left as they were.
     */
    private fun idleView() {
        listener?.isMenuIsVisible(true)
        requireView().findViewById<MaterialTextView>(R.id.tvSearch).text = ""
        requireView().findViewById<MaterialTextView>(R.id.tvSearchHint).text = ""
        requireView().findViewById<RazerButton>(R.id.btSearch).text = getString(R.string.search)
        requireView().findViewById<AppCompatImageView>(R.id.productImage).visibility = View.VISIBLE
        stopAnimation()


    }

    /**
     * Dims the product image to half alpha, hides the help link and shows the add-new button. The
     * menu is shown again after 100 ms in a GlobalScope coroutine, which is not tied to the
     * fragment's lifecycle.
     */
    private fun timeoutView() {

        GlobalScope.launch(Dispatchers.Main) {
            delay(100)
            listener?.isMenuIsVisible(true)
        }
        requireView().findViewById<MaterialTextView>(R.id.tvSearch).text = getString(R.string.unable_to_find_your_mask)
        requireView().findViewById<AppCompatImageView>(R.id.productImage).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.productImage).alpha = 0.5f
        requireView().findViewById<MaterialTextView>(R.id.tvSearchHint).visibility = View.VISIBLE
        requireView().findViewById<MaterialTextView>(R.id.tvSearchHint).text = getString(R.string.make_sure_your_razer_mask_is_turned_on)
        requireView().findViewById<MaterialTextView>(R.id.tvHelp).visibility = View.GONE
        requireView().findViewById<RazerButton>(R.id.btSearch).text = getString(R.string.try_again)
        requireView().findViewById<RazerButton>(R.id.btSearch).setTextColor(ContextCompat.getColor(requireContext(),R.color.colorDarkJungleGreen))
        requireView().findViewById<RazerButton>(R.id.btSearch).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),R.color.accent))
        requireView().findViewById<RazerButton>(R.id.btAddNew).visibility = View.VISIBLE
        stopAnimation()


    }

    private fun scanningOrConnectingView() {
        requireView().findViewById<AppCompatImageView>(R.id.productImage).alpha = 1f
        // Label priority: connecting beats reconnecting, which beats searching. Reconnecting here
        // means at least one active audio device.
        val isReconnecting = (RazerDeviceManager.getInstance().getActiveAudioDevices().size > 0)
        val isConnecting = RazerDeviceManager.getInstance().isConnecting()
        requireView().findViewById<MaterialTextView>(R.id.tvSearch).text =   if(isConnecting) getString(R.string.connecting) else if (isReconnecting) getString(R.string.reconnecting)
            else getString(
                R.string.searching
            )
        requireView().findViewById<RazerButton>(R.id.btSearch).text = getString(R.string.cancel)
        requireView().findViewById<RazerButton>(R.id.btSearch).setTextColor(ContextCompat.getColor(requireContext(),R.color.colorWhite))
        requireView().findViewById<RazerButton>(R.id.btSearch).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),R.color.colorDavyGray))
        requireView().findViewById<AppCompatImageView>(R.id.productImage).visibility = View.VISIBLE
        requireView().findViewById<MaterialTextView>(R.id.tvSearchHint).visibility = View.VISIBLE
        requireView().findViewById<MaterialTextView>(R.id.tvSearchHint).text = getString(R.string.make_sure_your_razer_mask_is_turned_on)
        requireView().findViewById<RazerButton>(R.id.btAddNew).visibility = View.GONE
        startAnimation()

        // The listener is read when the coroutine resumes, so if the fragment has detached by then
        // it is null and nothing happens.
        GlobalScope.launch(Dispatchers.Main) {
            delay(100)
            listener?.isMenuIsVisible(false)
        }
    }

    /**
     * Spins the indicator for 300 ms, then switches it to determinate and fills it to 100.
     */
    private fun successWithTutorial() {
        startAnimation()
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            stopAnimation()
            // The view may be gone by now (the user left the screen).
            view?.findViewById<CircularProgressIndicator>(R.id.progressBar)?.progress = 100
        }
        requireView().findViewById<MaterialTextView>(R.id.tvSearch).text = getString(R.string.device_connected)
        requireView().findViewById<RazerButton>(R.id.btSearch).text = getString(R.string.get_started)
        requireView().findViewById<RazerButton>(R.id.btSearch).setTextColor(ContextCompat.getColor(requireContext(),R.color.colorDarkJungleGreen))
        requireView().findViewById<RazerButton>(R.id.btSearch).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),R.color.accent))
        val connectedDevice = listener?.getConnectedDevice()
        connectedDevice?.let {
            // Only these two device_id values swap in the device's own image; every other device
            // keeps the image from the layout.
            if (it.device_id == 9000004 || it.device_id == 9000005) {
                requireView().findViewById<AppCompatImageView>(R.id.productImage).setImageResource(it.deviceImageResource)
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.productImage).visibility = View.VISIBLE
        requireView().findViewById<MaterialTextView>(R.id.tvSearchHint).visibility = View.VISIBLE
        requireView().findViewById<MaterialTextView>(R.id.tvSearchHint).text = getString(R.string.you_are_now_connected_to_your_razer_device)
        requireView().findViewById<RazerButton>(R.id.btAddNew).visibility = View.VISIBLE
        requireView().findViewById<RazerButton>(R.id.btAddNew).text = getString(R.string.tutorial)
        


        // Called synchronously here, unlike the delayed calls in the timeout and scanning views.
        listener?.isMenuIsVisible(true)

    }


    /**
     * Hides the indicator while it switches to indeterminate mode, then shows it again. Any
     * exception, such as requireView failing when there is no view, is swallowed.
     */
    private fun startAnimation() {
        try {
            requireView().findViewById<CircularProgressIndicator>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<CircularProgressIndicator>(R.id.progressBar).isIndeterminate = true
            requireView().findViewById<CircularProgressIndicator>(R.id.progressBar).visibility = View.VISIBLE
        } catch (ex: Exception) {
        }
    }

    /**
     * Leaves the indicator visible and only makes it determinate, so it stops at its current
     * progress rather than disappearing.
     */
    private fun stopAnimation() {
        try {
            requireView().findViewById<CircularProgressIndicator>(R.id.progressBar).isIndeterminate = false
        } catch (ex: Exception) {
        }
    }

    /**
     * Styles the button as a grey cancel button without changing its label; the text changes only
     * when the observer calls scanningOrConnectingView.
     */
    private fun startScan() {
        startAnimation()
        listener?.startScanOrConnect()
        listener?.isMenuIsVisible(false)
        requireView().findViewById<RazerButton>(R.id.btSearch).setTextColor(ContextCompat.getColor(requireContext(),R.color.colorWhite))
        requireView().findViewById<RazerButton>(R.id.btSearch).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),R.color.colorDavyGray))
        requireView().findViewById<RazerButton>(R.id.btAddNew).visibility = View.GONE

    }

    /**
     * The scan stops at once, while the menu reappears 100 ms later.
     */
    private fun stopScan() {
        listener?.stopScanOrConnect()
        GlobalScope.launch(Dispatchers.Main) {
            delay(100)
            listener?.isMenuIsVisible(true)
        }
        stopAnimation()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement the listener.
        listener = context as ScanConnectFragmentListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    /**
     * Callbacks the host activity supplies; isMenuIsVisible shows or hides the host's menu.
     */
    interface ScanConnectFragmentListener {
        fun startScanOrConnect()
        fun stopScanOrConnect()
        fun getConnectedDevice(): BluetoothDevice?
        fun addNewDevice()
        fun skipTutorial()
        fun gotoTutorial()
        fun isMenuIsVisible(isVisible: Boolean)
    }


}
