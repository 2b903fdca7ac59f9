package com.daltanor.audiocompanion.ui.ui

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.daltanor.audiocompanion.model.QuickConnectHost

/**
 * Only its listener is used: the host told which Smart Link source was picked.
 */
class SmartLinkBottomSheet : BottomSheetDialogFragment() {
    interface SmartLinkBottomSheetListener {
        fun onQuickConnectHostSelected(selectedQuickConnectHost: QuickConnectHost)
    }
}
