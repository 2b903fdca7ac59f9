package com.daltanor.audiocompanion.model

/**
 * The firmware transfer object, which also knows whether a flash ended a moment ago (isRecentOta).
 */
typealias OTA = com.daltanor.commonbluetooth.base.ota.OTA
