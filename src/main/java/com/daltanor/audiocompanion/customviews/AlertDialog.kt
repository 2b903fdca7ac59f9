/*
 * Shows a confirm card whose title and message travel in the arguments bundle set by newInstance.
 * Button texts, colours and callbacks are plain fields, set through chaining setters before the
 * view is built. onCreateView reads every field once, so later calls have no effect on a dialog
 * already shown. Only the title and message are in the arguments. After the system recreates the
 * fragment, the other fields hold their defaults and the callbacks are null.
 */
package com.daltanor.audiocompanion.customviews

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import java.util.UUID

/**
 * Confirm dialog: title, message, a positive and an optional negative button. Each setter returns
 * the dialog so calls chain; a button press dismisses the dialog and hands its callback this
 * dialog's instance id.
 */
class AlertDialog : DialogFragment() {
    /**
     * Random for each instance, so a caller that shows several dialogs can tell which one
     * answered.
     */
    private val instanceId = UUID.randomUUID().toString()
    private var negativeText: String? = null
    private var positiveText: String? = null
    private var negativeTint: Int? = null
    private var positiveTint: Int? = null
    private var titleTextColor: Int? = null
    private var positiveTextColor: Int? = null
    private var messageTextColor: Int? = null
    /**
     * The card is white unless setBodyColor is called.
     */
    private var bodyColor: Int = Color.WHITE
    /**
     * The negative button shows unless showNegativeButton(false) is called.
     */
    private var showNegative = true
    private var onPositive: ((String) -> Unit)? = null
    private var onNegative: ((String) -> Unit)? = null

    fun setNegativeText(text: String) = apply { negativeText = text }
    fun setPositiveText(text: String) = apply { positiveText = text }
    fun setNegativeTintColor(color: Int) = apply { negativeTint = color }
    fun setPositiveTintColor(color: Int) = apply { positiveTint = color }
    fun setTitleTextColor(color: Int) = apply { titleTextColor = color }
    fun setPositiveTextColor(color: Int) = apply { positiveTextColor = color }
    fun setMessageTextColor(color: Int) = apply { messageTextColor = color }
    fun setBodyColor(color: Int) = apply { bodyColor = color }
    fun showNegativeButton(show: Boolean) = apply { showNegative = show }

    /**
     * Unlike the setters above, this returns nothing, so it has to end a chain.
     */
    fun setOnPositiveClick(onPositive: (String) -> Unit) {
        this.onPositive = onPositive
    }

    fun setOnNegativeClick(onNegative: (String) -> Unit) {
        this.onNegative = onNegative
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_alert, container, false)
        // A transparent window background leaves only the card's own shape and colour visible.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<MaterialCardView>(R.id.cvAlertBody).setCardBackgroundColor(bodyColor)
        view.findViewById<MaterialTextView>(R.id.tvAlertTitle).apply {
            // Without arguments, as happens when the constructor is used instead of newInstance,
            // the text is null and shows empty.
            text = arguments?.getString(TITLE)
            titleTextColor?.let { setTextColor(it) }
        }
        view.findViewById<MaterialTextView>(R.id.tvAlertMessage).apply {
            text = arguments?.getString(MESSAGE)
            messageTextColor?.let { setTextColor(it) }
        }
        view.findViewById<MaterialButton>(R.id.btAlertPositive).apply {
            // Null fields leave the layout's own text, tint and colour in place.
            positiveText?.let { text = it }
            positiveTint?.let { backgroundTintList = ColorStateList.valueOf(it) }
            positiveTextColor?.let { setTextColor(it) }
            setOnClickListener {
                // Dismisses first, so the callback runs with this dialog already closing and may
                // show another one.
                dismiss()
                onPositive?.invoke(instanceId)
            }
        }
        view.findViewById<MaterialButton>(R.id.btAlertNegative).apply {
            // GONE also frees the button's space in the layout.
            visibility = if (showNegative) View.VISIBLE else View.GONE
            negativeText?.let { text = it }
            negativeTint?.let { backgroundTintList = ColorStateList.valueOf(it) }
            setOnClickListener {
                dismiss()
                onNegative?.invoke(instanceId)
            }
        }
        return view
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        /**
         * The factory that fills the bundle onCreateView reads the title and message from.
         */
        fun newInstance(title: String, message: String): AlertDialog = AlertDialog().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MESSAGE, message)
            }
        }
    }
}
