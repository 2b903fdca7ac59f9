/*
 * A bottom sheet with three buttons that forward to an optional listener. Settings and Not now
 * dismiss the sheet before calling the listener, while Activate leaves it open.
 */
package com.daltanor.audiocompanion.ui.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.daltanor.audiocompanion.R

/**
 * Asks to turn on notifications. Activate and settings leave the sheet to the listener, which
 * dismisses it once notifications are on; not now closes it.
 */
class FragmentNotificationsActivate : BottomSheetDialogFragment() {

    interface ActivateListener {
        fun activate()
        fun settings()
        fun notNow()
    }

    /**
     * Null until setListener is called; taps then only dismiss. A plain field, so a fragment
     * recreated by the system starts without a listener.
     */
    private var listener: ActivateListener? = null

    fun setListener(listener: ActivateListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_notifications_activate, container, false)
        view.findViewById<MaterialButton>(R.id.btActivate).setOnClickListener { listener?.activate() }
        view.findViewById<MaterialButton>(R.id.btNotifSettings).setOnClickListener {
            // Dismissed first, so the sheet closes even when no listener is set.
            dismiss()
            listener?.settings()
        }
        view.findViewById<MaterialButton>(R.id.btNotNow).setOnClickListener {
            dismiss()
            listener?.notNow()
        }
        return view
    }
}
