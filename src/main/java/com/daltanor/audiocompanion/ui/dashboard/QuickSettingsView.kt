/*
 * Receives the quick settings and quick-connect hosts (either list may be null), the selected
 * setting, and whether a notification opened it. Hosts can also be updated on their own.
 */
package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.audiocompanion.model.QUICKSettings
import com.daltanor.audiocompanion.model.QuickConnectHost
import com.daltanor.commonbluetooth.base.BaseView

interface QuickSettingsView : BaseView {
    fun onQuickSettingsReady(
        available: List<QUICKSettings>?,
        selectedSetting: QUICKSettings,
        quickConnectHost: List<QuickConnectHost>?,
        fromNotification: Boolean
    )

    fun onQuickConnectHostsUpdate(hosts: List<QuickConnectHost>)
}
