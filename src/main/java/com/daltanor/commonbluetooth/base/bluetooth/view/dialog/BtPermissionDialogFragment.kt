/*
 * Shows a full-screen dialog that asks the user to turn on Bluetooth, grant location permission or
 * enable location, and picks one of three layouts by a PermissionType ordinal. newInstance stores
 * the type in the arguments, and onViewCreated reads it back. setType can switch it later, and
 * both paths end in changeModeView, which rewrites titles, texts, images and visibility. Button
 * taps go through setSingleOnClickListener to the host-set callbacks onPositiveClick,
 * onSettingsClick and onCancel, or they finish the activity. The ripple animation runs only
 * between onResume and onPause.
 */
package com.daltanor.commonbluetooth.base.bluetooth.view.dialog

import android.app.Dialog
import android.os.Bundle
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import com.daltanor.commonbluetooth.R
import com.daltanor.commonbluetooth.base.bluetooth.PermissionType
import com.daltanor.commonbluetooth.base.bluetooth.custom.RippleBackground
import com.daltanor.commonbluetooth.base.custom.ChromaRoundedButton

class BtPermissionDialogFragment : DialogFragment() {

    companion object {

        /**
         * Bundle key under which newInstance stores the type ordinal and onViewCreated reads it
         * back.
         */
        private const val KEY_TYPE = "permissionType"


        fun newInstance(
            @StyleRes styleTheme: Int = R.style.DialogTheme,
            permissionType: Int = PermissionType.BLUETOOTH.ordinal
        ): BtPermissionDialogFragment {
            val bundle = Bundle()
            bundle.putInt(KEY_TYPE, permissionType)
            return BtPermissionDialogFragment().apply {
                setStyle(STYLE_NORMAL, styleTheme)
                arguments = bundle
                // Keeps the same instance across configuration changes, so the callback fields and
                // headerResource, which are not in the arguments, survive a rotation.
                retainInstance = true
            }
        }
    }


    /**
     * Set by setHeader and applied only once, in onViewCreated, so a call made after the view
     * exists does not change the shown image.
     */
    private var headerResource: Int? = null
    /**
     * Replaced in onViewCreated by the argument value, then compared against PermissionType
     * ordinals in changeModeView and in the cancel handler.
     */
    private var currentType: Int = 1

    /**
     * Receives currentType so one handler can tell which request the user accepted; btDialogEnable
     * and btOk both call it.
     */
    var onPositiveClick: ((Int) -> Unit)? = null
    var onSettingsClick: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    /**
     * Mirrors the cancelable state, because the setCancelable override writes it and
     * onCreateDialog and onStart apply it to the dialog.
     */
    var dismissable = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setCancelable(dismissable)
        }
    }

    override fun setCancelable(cancelable: Boolean) {
        dismissable = cancelable
        super.setCancelable(cancelable)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Repeats the size and cancelable settings from onCreateDialog once the dialog is
            // started, now using dismissable as updated in onViewCreated.
            it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.setCancelable(dismissable)

            it.setOnCancelListener {
                onCancel?.invoke()
            }
        }
    }

    fun enableButton() {
        // Uses view!!, so it must be called only while the fragment's view exists, between
        // onCreateView and onDestroyView; the same holds for disableButton, onResume and onPause.
        view!!.findViewById<ChromaRoundedButton>(R.id.btDialogEnable).isEnabled = true
    }

    fun disableButton() {
        view!!.findViewById<ChromaRoundedButton>(R.id.btDialogEnable).isEnabled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_permission, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Goes through the setCancelable override, so dismissable also becomes false before
        // onStart applies it to the dialog.
        this.isCancelable = false
        // With the newInstance defaults this is the BLUETOOTH ordinal, so changeModeView below
        // shows groupPermission and hides cardGps.
        currentType = arguments!!.getInt(KEY_TYPE)

        headerResource?.let {
            view.findViewById<AppCompatImageView>(R.id.ivHeader).setImageResource(it)
        }

        view.findViewById<View>(R.id.btDialogEnable).setSingleOnClickListener {
            onPositiveClick?.invoke(currentType)
        }

        view.findViewById<View>(R.id.btOk).setSingleOnClickListener {
            onPositiveClick?.invoke(currentType)
        }

        view.findViewById<View>(R.id.btCancel).setSingleOnClickListener {
            // Only the location-permission layout lets the host handle cancel; in the other
            // layouts, or when onCancel is null, cancel finishes the whole activity.
            if (currentType == PermissionType.GPS_PERMISSION.ordinal) {
                if (onCancel == null)
                    activity?.finish()
                else
                    onCancel?.invoke()
            } else {
                activity?.finish()
            }
        }

        view.findViewById<View>(R.id.ivSettings).setSingleOnClickListener {
            onSettingsClick?.invoke()
        }

        changeModeView()


    }


    fun setHeader(@DrawableRes resource: Int) {
        headerResource = resource
    }

    fun setType(type: Int) {
        currentType = type
        // Before the fragment is added, only the field is stored, and onViewCreated then sets
        // currentType from the arguments.
        if (isAdded)
            changeModeView()
    }

    override fun onResume() {
        super.onResume()
        // Paired with stopRippleAnimation in onPause, so the animation runs only while the
        // fragment is resumed.
        view!!.findViewById<RippleBackground>(R.id.ripple).startRippleAnimation()
    }

    override fun onPause() {
        super.onPause()
        view!!.findViewById<RippleBackground>(R.id.ripple).stopRippleAnimation()
    }

    private fun changeModeView() {

        // Used only as the format argument of the location message in the GPS_PERMISSION branch.
        val chromaName =
            getString(R.string.razer_chroma_name)

        // Animates the visibility and text changes made below inside permissionRoot.
        TransitionManager.beginDelayedTransition(view?.findViewById<ViewGroup>(R.id.permissionRoot))

        // A type that matches none of the three ordinals leaves the views as they are.
        when (currentType) {

            PermissionType.BLUETOOTH.ordinal -> {
                view!!.findViewById<Group>(R.id.groupPermission).visibility = View.VISIBLE
                view!!.findViewById<LinearLayoutCompat>(R.id.cardGps).visibility = View.GONE

                view?.findViewById<AppCompatTextView>(R.id.tvDialogTitle)?.text =
                    getString(R.string.permission_bluetooth_required)

                view?.findViewById<AppCompatImageView>(R.id.ivDialogImage)
                    ?.setImageResource(R.drawable.ic_bluetooth_group)

                view?.findViewById<AppCompatTextView>(R.id.tvDialogMessage)
                    ?.text = getString(R.string.permission_bluetooth_required_desc)

                view?.findViewById<ChromaRoundedButton>(R.id.btDialogEnable)
                    ?.text = getString(R.string.permission_bluetooth_enable)
            }

            PermissionType.GPS_PERMISSION.ordinal -> {
                // This layout hides the shared permission group and shows cardGps, with its own
                // title, message and cancel button text.
                view!!.findViewById<Group>(R.id.groupPermission).visibility = View.GONE
                view!!.findViewById<LinearLayoutCompat>(R.id.cardGps).visibility = View.VISIBLE

                view?.findViewById<AppCompatTextView>(R.id.tvTitle)
                    ?.text = getString(R.string.permission_location_enable)

                view?.findViewById<AppCompatTextView>(R.id.tvMessage)
                    ?.text = getString(R.string.permission_location_required_desc, chromaName)

                view!!.findViewById<ChromaRoundedButton>(R.id.btCancel)
                    .text = getString(R.string.cancel)

            }

            PermissionType.LOCATION_ENABLED.ordinal -> {
                view!!.findViewById<Group>(R.id.groupPermission).visibility = View.VISIBLE
                view!!.findViewById<LinearLayoutCompat>(R.id.cardGps).visibility = View.GONE

                view?.findViewById<AppCompatTextView>(R.id.tvDialogTitle)
                    ?.text = getString(R.string.permission_bluetooth_location)

                view?.findViewById<AppCompatTextView>(R.id.tvDialogMessage)
                    ?.text =
                    getString(R.string.permission_bluetooth_location_desc)

                view?.findViewById<ChromaRoundedButton>(R.id.btDialogEnable)
                    ?.text = getString(R.string.permission_bluetooth_location_enable)

                view?.findViewById<AppCompatImageView>(R.id.ivDialogImage)
                    ?.setImageResource(R.drawable.ic_location_group)

            }
        }

    }

    /**
     * Writes the texts into the Bluetooth-style views when they exist and records the type, but
     * does not call changeModeView, so visibility and image stay as they were; a later setType
     * call on an added fragment overwrites these texts.
     */
    fun setContent(
        title: String = "",
        message: String = "",
        enableButtonText: String = "",
        type: PermissionType = PermissionType.BLUETOOTH
    ) {
        view?.findViewById<AppCompatTextView>(R.id.tvDialogTitle)?.text = title

        view?.findViewById<AppCompatTextView>(R.id.tvDialogMessage)?.text = message

        view?.findViewById<ChromaRoundedButton>(R.id.btDialogEnable)?.text = enableButtonText

        currentType = type.ordinal
    }
}
