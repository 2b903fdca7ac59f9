/*
 * Receives each stage of a firmware update, from availability and release notes through transfer
 * progress to success, corruption, error or low battery, plus a language-change query and its
 * acknowledgement.
 */
package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.commonbluetooth.base.BaseView

interface FirmwareUpdateView : BaseView {
    fun onFirmwareUpdateAvailable()
    fun onFirmwareReadyToInstall(blockingType: Boolean, releaseNotes: String)
    fun onShowStartTransfer(releaseNotes: String)

    /** percentage is a fraction of 1 */
    fun onProgress(percentage: Float, releaseNotes: String)
    fun onCorrupted()
    fun onReleaseNotes(notes: String?)
    fun noFirmwareUpdate()
    fun onFirmwareSuccess()
    fun onfirmwareUpdateError()
    fun onFirmwareUpdateStart()
    fun onBatteryLow()
    fun isLanguageChange(): Boolean
    fun languageChangeRedirected()
}
