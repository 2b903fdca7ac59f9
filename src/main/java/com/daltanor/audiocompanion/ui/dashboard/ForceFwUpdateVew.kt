/*
 * Shows a forced firmware update, blocking or not, and starts it.
 */
package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.commonbluetooth.base.BaseView

interface ForceFwUpdateVew : BaseView {
    fun showForceUpdate(blocking: Boolean)
    fun startDfu()
}
