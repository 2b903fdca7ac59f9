package com.daltanor.audiocompanion.ui.base

import android.os.Bundle
import com.daltanor.audiocompanion.utils.AudioSharedDeviceUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Keeps the known devices in step with the list other apps share (the shared device store).
 */
abstract class SharedResourceBaseActivity : SkinnableBaseActivity() {

    /** True to add the shared devices not yet known before the presenters start. */
    open fun sychronizedCheckForUnsavedSharedDevice(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (sychronizedCheckForUnsavedSharedDevice()) {
            try {
                AudioSharedDeviceUtil.checkForSharedResource(this, false)
            } catch (e: Exception) {
            }
        }
        super.onCreate(savedInstanceState)
    }

    /** Adds new shared devices and forgets those gone from the shared list, off the main thread. */
    fun checkAndSaveUnsavedSharedResource() {
        val context = applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            try {
                AudioSharedDeviceUtil.checkForSharedResource(context, true)
            } catch (e: Exception) {
            }
        }
    }
}
