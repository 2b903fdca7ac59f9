package com.daltanor.audiocompanion.adapters.interfaces;

/**
 * Marks a device's battery reader.
 */
public interface IBatteryAdapter {
}
