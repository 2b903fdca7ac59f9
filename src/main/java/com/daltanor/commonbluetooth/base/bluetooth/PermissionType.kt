package com.daltanor.commonbluetooth.base.bluetooth

/**
 * What the scan is waiting for; the ordinal is the permission dialog's type.
 */
enum class PermissionType {
    BLUETOOTH,
    GPS_PERMISSION,
    LOCATION_ENABLED
}
