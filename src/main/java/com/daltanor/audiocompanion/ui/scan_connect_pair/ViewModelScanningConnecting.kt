/*
 * Holds the scan/connect screen state as integer codes in LiveData (0 stopped, 1 scanning or
 * connecting, 2 onboarding, -1 timeout) and copies the latest code into prevScanValue. isOnPause
 * blocks only the start and stop updates.
 */
package com.daltanor.audiocompanion.ui.scan_connect_pair

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ViewModelScanningConnecting : ViewModel() {

    val scanningState = MutableLiveData<Int>()

    var prevScanValue = 0

    var isOnPause: Boolean = false

    init {
        scanningState.value = prevScanValue
    }

    fun showOnBoarding() {
        scanningState.value = 2
        prevScanValue = 2
        // Value is set directly, which must happen on the main thread, and postValue then queues a
        // second identical emission.
        scanningState.postValue(2)
    }

    fun scanningConnectingStopped() {
        if (!isOnPause) {
            scanningState.value = 0
            prevScanValue = 0
            scanningState.postValue(0)
        }
    }

    fun scanningConnectingStarted() {
        if (!isOnPause) {
            scanningState.value = 1
            prevScanValue = 1
        }
    }

    fun scanningConnectionTimeout() {
        scanningState.value = -1
        prevScanValue = -1
    }
}
