package com.dorlaren.view.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Waits briefly, then applies the current mode properties on the main thread.
 */
internal suspend fun fillUIAfterDelay(fragment: ChromaPickerFragment) {
    // Suspends for 50 ms before the UI is filled.
    delay(50)
    // setCurrentModeProperties is run on the main dispatcher, whatever dispatcher the caller is
    // on.
    withContext(Dispatchers.Main) {
        Timber.e("testing fillUI")
        fragment.setCurrentModeProperties()
    }
}
