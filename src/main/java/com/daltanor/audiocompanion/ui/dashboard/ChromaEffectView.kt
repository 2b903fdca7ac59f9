package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.commonbluetooth.base.BaseView

/**
 * The screen whose picked lighting ChromaEffectsPresenter sends to the device.
 */
interface ChromaEffectView : BaseView
