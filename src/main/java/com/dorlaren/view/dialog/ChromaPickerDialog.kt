package com.dorlaren.view.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.dorlaren.R
import com.dorlaren.model.ChromaConfiguration
import com.dorlaren.utils.findFragmentById
import com.dorlaren.utils.replaceFragment
import com.dorlaren.view.fragments.ChromaPickerCommunicator
import com.dorlaren.view.fragments.ChromaPickerFragment

/**
 * Chroma Picker dialog for Chroma and Notification settings.
 */
class ChromaPickerDialog : DialogFragment() {

    // region Fields

    private var chromaKitConfigData: ChromaConfiguration? = null
    /**
     * Starts on; each tap on the notification icon flips it, and setIsNotificationEnabled can
     * override it before the view is created.
     */
    private var isNotificationChecked = true
    private var communicator: ChromaPickerCommunicator? = null

    companion object {

        /**
         * Creates a new non-cancelable instance of [ChromaPickerDialog] with the given [bundle]
         * as its arguments.
         *
         * @param bundle arguments of the dialog
         */
        fun newInstance(bundle: Bundle): ChromaPickerDialog {
            val f = ChromaPickerDialog()

            f.arguments = bundle
            // Fields set through the setters are not stored in the arguments, so keeping the
            // instance across configuration changes is what keeps the configuration and
            // notification state.
            f.retainInstance = true
            // Back does not cancel the dialog on its own; setUpBackPress handles it so that
            // onClose is reported before dismissing.
            f.isCancelable = false
            f.setStyle(STYLE_NORMAL, R.style.ChromaDialogTheme)

            return f
        }
    }
    // endregion

    // region Public Methods

    /**
     * Sets chroma configuration.
     */
    fun setChromaConfiguration(config: ChromaConfiguration) {
        chromaKitConfigData = config
    }

    /**
     * Sets notification enabled.
     */
    fun setIsNotificationEnabled(isEnabled: Boolean) {
        this.isNotificationChecked = isEnabled
    }

    // endregion

    // region Override Methods

    /**
     * Called when a fragment is first attached to its context.
     * Initialize [communicator] as a [ChromaPickerCommunicator] instance.
     *
     * @param context of fragment attached
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The nullable cast still throws ClassCastException if the host activity does not
        // implement ChromaPickerCommunicator, so the host must implement it.
        if (context is Activity) {
            communicator = context as ChromaPickerCommunicator?
        }
    }

    /**
     * When the [ChromaPickerDialog] fragment is detached the [communicator] variable is initialized
     * as null.
     */
    override fun onDetach() {
        super.onDetach()
        // Cleared so that no callback reaches an activity this fragment has left.
        communicator = null
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater layout inflator instance
     * @param container view group of inflater
     * @param savedInstanceState data if saved
     *
     * @return view created to be inflated for [ChromaPickerDialog] fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ck_fragment_chroma_dialog, container, false)
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned,
     * Please refer [Fragment#onViewCreated] for further details
     *
     * Here following function are executed:
     * 1. Setting up toolbar,
     * 2. Setting up back press,
     * 3. Attach [ChromaPickerFragment] as a child and,
     * 4. Setting up notification.
     *
     * @param view being returned from onCreateView() method
     * @param savedInstanceState bundle data if saved
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpToolbar()
        setUpBackPress()
        // Without a configuration no picker fragment is attached, and the toggle below changes
        // only the icon.
        chromaKitConfigData?.let { attachChromaFragment(it) }

        setUpNotification()

        requireView().findViewById<AppCompatImageView>(R.id.ivNotification).setOnClickListener {
            // Flip first, then refresh the icon, so the view and the mode data get the same value.
            isNotificationChecked = !isNotificationChecked

            setUpNotification()

            // The selected zone and mode indexes must be in range, or the lookups throw. The flag
            // is written both through the setter and on notificationData, and then
            // notificationData is sent.
            chromaKitConfigData?.apply {
                chromaZoneList[selectedZoneIndex]
                        .chromaModeList[chromaZoneList[selectedZoneIndex].selectedModeIndex].notificationEnabled = isNotificationChecked

                chromaZoneList[selectedZoneIndex]
                        .chromaModeList[chromaZoneList[selectedZoneIndex].selectedModeIndex].notificationData.isNotificationChecked = isNotificationChecked

                communicator?.setNotification(chromaZoneList[selectedZoneIndex]
                        .chromaModeList[chromaZoneList[selectedZoneIndex].selectedModeIndex].notificationData)
            }
        }
    }
    // endregion

    // region Private Methods

    /**
     * Setup notification view according to [isNotificationChecked].
     */
    private fun setUpNotification() {

        requireView().findViewById<AppCompatImageView>(R.id.ivNotification)?.apply {
            // At 0.3 the icon looks disabled while notifications are off.
            alpha = if (isNotificationChecked) 1f else 0.3f
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivNotification)?.apply {
            contentDescription = getString(if (isNotificationChecked) R.string.on else R.string.off)
        }
    }

    /**
     * Sets up toolbar view with text and back arrow icon
     */
    private fun setUpToolbar() {
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = getString(R.string.notification)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ck_ic_arrow_back)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // With no configuration the dialog is dismissed without an onClose call.
            chromaKitConfigData?.let {
                communicator?.onClose(it)
            }

            dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setOnLongClickListener {
            Toast.makeText(requireContext(), "XXXXX", Toast.LENGTH_SHORT).show()
            // Returning true consumes the long press, so no further long-click handling runs.
            true
        }
    }

    /**
     * Sets on key listener on dialog i.e.
     * when back button is released then :
     * 1. [ChromaPickerCommunicator.onClose] is called with the current configuration and,
     * 2. the [ChromaPickerDialog] is dismissed
     */
    private fun setUpBackPress() {
        dialog?.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the release closes the dialog. The press returns false, and because the
                // dialog is not cancelable, the press does not dismiss it.
                if (event.action == KeyEvent.ACTION_UP) {
                    chromaKitConfigData?.let {
                        communicator?.onClose(it)
                    }

                    dismiss()

                    return@setOnKeyListener true
                }
            }

            return@setOnKeyListener false
        }
    }

    /**
     * Attach chroma fragment into [R.id.chroma_container].
     *
     * The fragment already found in the container is reused; otherwise [chromaConfigurationData]
     * is passed to get a new [ChromaPickerFragment] instance.
     */
    private fun attachChromaFragment(chromaConfigurationData: ChromaConfiguration) {
        // An existing child is reused so that a recreated view does not stack a second picker. The
        // configuration is used only for a new instance.
        replaceFragment(R.id.chroma_container, findFragmentById(R.id.chroma_container)
                ?: ChromaPickerFragment.newInstance(chromaConfigurationData))
    }
    // endregion
}
