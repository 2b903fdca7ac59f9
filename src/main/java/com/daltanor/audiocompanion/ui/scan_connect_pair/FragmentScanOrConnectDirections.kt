package com.daltanor.audiocompanion.ui.scan_connect_pair

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.daltanor.audiocompanion.R

/**
 * The navigation actions leaving FragmentScanOrConnect, as Safe Args would generate them.
 */
class FragmentScanOrConnectDirections private constructor() {
    companion object {
        fun actionSecondFragmentToFirstFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_SecondFragment_to_FirstFragment)
    }
}
