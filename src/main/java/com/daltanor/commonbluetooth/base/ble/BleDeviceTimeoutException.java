package com.daltanor.commonbluetooth.base.ble;

import java.util.concurrent.TimeoutException;

/**
 * The device did not answer in time, or the link to it is gone. A TimeoutException, so callers
 * that catch TimeoutException also catch it.
 */
public class BleDeviceTimeoutException extends TimeoutException {
    public BleDeviceTimeoutException(String message) {
        super(message);
    }
}
