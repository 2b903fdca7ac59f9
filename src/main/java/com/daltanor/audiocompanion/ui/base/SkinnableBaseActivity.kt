package com.daltanor.audiocompanion.ui.base

import android.os.Bundle
import com.daltanor.audiocompanion.R
import com.daltanor.commonbluetooth.base.BaseActivity

/**
 * Applies the skin (theme) before the content is created.
 */
abstract class SkinnableBaseActivity : BaseActivity() {

    open fun getThemeId(): Int = R.style.AppTheme

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(getThemeId())
        super.onCreate(savedInstanceState)
    }
}
