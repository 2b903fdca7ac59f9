package com.daltanor.audiocompanion.model

/**
 * A host the device remembers for quick connect: its name and its Bluetooth address bytes.
 */
class QuickConnectHost(val hostName: String, val mac: ByteArray) {
    @JvmField
    var connectionState = CONNECTION_STATE.CONNECTION_IDLE

    enum class CONNECTION_STATE {
        CONNECTION_CONNECTED,
        CONNECTION_CONNECTING,
        CONNECTION_IDLE
    }
}
