package com.daltanor.audiocompanion.model

/**
 * When the last firmware flash ended: the device reboots after it, so battery reads are skipped
 * for a while.
 */
object OTA {
    private const val REBOOT_WINDOW_MS = 60_000L

    @Volatile
    private var lastOtaAt = 0L

    @JvmStatic
    fun otaFinished() {
        lastOtaAt = System.currentTimeMillis()
    }

    @JvmStatic
    fun isRecentOta(): Boolean = lastOtaAt != 0L && System.currentTimeMillis() - lastOtaAt < REBOOT_WINDOW_MS
}
