/*
 * Reconciles the audio devices held by RazerDeviceManager with the list returned by
 * SharedResourceUtil. Shared addresses that are missing in memory are built from matching
 * C.supportedDevices entries and saved as inactive. When checkForRemoval is set, in-memory devices
 * flagged saveToSharedStorage but absent from the shared list are disconnected and then forgotten
 * in one batch. Both address sets are built first so that later membership checks are plain set
 * lookups; the function always returns true.
 */
package com.daltanor.audiocompanion.utils

import android.content.Context
import android.util.Log
import com.daltanor.audiocompanion.manager.RazerDeviceManager
import com.daltanor.audiocompanion.model.devices.BluetoothDevice
import com.daltanor.commonbluetooth.base.model.RazerBluetoothDevice
import com.daltanor.commonbluetooth.base.model.SharedResourceUtil

object AudioSharedDeviceUtil {
    fun checkForSharedResource(context: Context, checkForRemoval: Boolean): Boolean {
        val list = SharedResourceUtil.getList(context)
        // Reverses the shared list in place, so devices are matched and saved in the opposite
        // order to what getList returned.
        list.reverse();
        val addressSetInMemory = HashSet<String>()
        val addressSetInSharedDb = HashSet<String>()

        RazerDeviceManager.getInstance().allAudioDevices.forEach {
            addressSetInMemory.add(it.address)
        }
        list.forEach {
            addressSetInSharedDb.add(it.address)
        }
        Log.e("razershare", "current devices in db" + addressSetInMemory)
        Log.e("razershare", "shared db" + addressSetInSharedDb)

        RazerDeviceManager.getInstance().hasActiveEarbuds()
        for (device in list) {
            if (!addressSetInMemory.contains(device.address)) {
                C.supportedDevices.forEach {
                    if (it.productType == device.type &&
                        it.modelId == device.model
                    ) {
                        val bd = it.createInstance()
                        bd.address = device.address
                        bd.isActive = false
                        // Recording the new address here means a later duplicate of the same
                        // address in the shared list is skipped instead of creating a second
                        // device.
                        addressSetInMemory.add(bd.address)
                        RazerDeviceManager.getInstance().saveAudioDevice(
                            listOf(bd)
                        )
                    }
                }
            }
        }
        if(checkForRemoval) {
            val removableList : ArrayList<BluetoothDevice> = arrayListOf();
            RazerDeviceManager.getInstance().allAudioDevices.forEach {
                // The shared-address set was built before any devices were added, and every device
                // added above came from that set, so newly saved devices are never removed here.
                if(it.saveToSharedStorage && !addressSetInSharedDb.contains(it.address)) {
                    removableList.add(it);
                    RazerDeviceManager.getInstance().disconnect(it);
                }
            }
            // forgetDevices is called only when at least one device qualified.
            if (removableList.isNotEmpty())
                RazerDeviceManager.getInstance().forgetDevices(removableList)
        }
        return true;
    }
}
