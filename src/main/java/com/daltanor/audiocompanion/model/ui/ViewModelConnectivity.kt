/*
 * ViewModel that passes the paired-earbuds check and connection resume straight to the
 * RazerDeviceManager singleton, next to a connectedLiveData that nothing in this class writes.
 */
package com.daltanor.audiocompanion.model.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.daltanor.audiocompanion.manager.RazerDeviceManager

class ViewModelConnectivity() : ViewModel() {
    var connectedLiveData: MutableLiveData<Boolean> = MutableLiveData()

    fun hasPairedEarbuds():Boolean = RazerDeviceManager.getInstance().hasPairedEarbuds()

    @Throws(InterruptedException::class)
    fun resumeConnection(): Boolean = RazerDeviceManager.getInstance().resumeConnection()

}
