/*
 * Receives, per zone name resource, an effect set in the app, which may be null, or one set
 * outside it.
 */
package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.audiocompanion.model.effects.Effect
import com.daltanor.commonbluetooth.base.BaseView

/**
 * The dashboard's lighting rows, one per zone.
 */
interface ChromaInternalView : BaseView {
    fun onChromaSettingInternal(zoneNameResource: Int, effect: Effect?)

    fun onChromaSettingExternal(zoneNameResource: Int, effect: Effect)

    /**
     * Also receives every zone's current effect at once, keyed by zone.
     */
    fun onCurrentChromaSettings(zoneNameResource: List<Int>, zones: Map<Int, Effect>)
}
