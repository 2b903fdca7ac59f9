package com.daltanor.audiocompanion.ui.scan_connect_pair

import com.daltanor.commonbluetooth.base.BaseView

/**
 * What ResumeConnectionPresenter reports about a connection attempt.
 */
interface ConnectionView : BaseView {
    fun onConnecting()
    fun onFailedToConnect()
    fun onConnected()
}
