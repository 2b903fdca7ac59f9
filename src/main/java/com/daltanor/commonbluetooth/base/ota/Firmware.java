package com.daltanor.commonbluetooth.base.ota;

public class Firmware {
    /**
     * The images of a firmware zip: CT the main image (its version is the firmware's), AD a
     * language pack, AI the image of the AI co-processor.
     */
    public enum TYPE {
        CT,
        AD,
        AI
    }
}
