package com.daltanor.audiocompanion.ui.dashboard

import androidx.fragment.app.Fragment

/**
 * Only its host interface is used: what the dashboard's settings entries call on the host.
 */
class DashboardFragment : Fragment() {
    interface DashboardInteraction {
        fun onGamingModeSelected()
        fun onQuickConnectSelected()
        fun onANCClick()
        fun onTutorialClick()
        fun timeOutClick()
        fun onAutoPauseChange(enabled: Boolean)
    }
}
