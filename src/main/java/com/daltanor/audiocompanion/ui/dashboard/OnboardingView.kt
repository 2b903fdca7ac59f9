/*
 * Lets onboarding ask the screen for its current theme.
 */
package com.daltanor.audiocompanion.ui.dashboard

import com.daltanor.commonbluetooth.base.BaseView

interface OnboardingView : BaseView {
    fun getCurrentTheme(): Int
}
