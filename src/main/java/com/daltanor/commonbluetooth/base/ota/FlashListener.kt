package com.daltanor.commonbluetooth.base.ota

/**
 * What a flasher reports while it updates a device. reconnectionRequest asks the app to connect
 * again after the device has rebooted into the new firmware.
 */
interface FlashListener {
    fun onTotalProgress(progress: Float)
    fun onError(e: Exception)
    fun reconnectionRequest()
    fun onSuccess()
    fun onFailedToRecon()
}
