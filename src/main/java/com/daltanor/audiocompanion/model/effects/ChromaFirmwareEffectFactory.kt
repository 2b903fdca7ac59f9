package com.daltanor.audiocompanion.model.effects

/**
 * Chroma requests in the 8-byte header form of the hazel family:
 * [transaction id, data length, 0, 0, command class, command id, varstore, zone id].
 * A get command is its set command with bit 7 set.
 */
object ChromaFirmwareEffectFactory {
    const val CLASS_CHROMA = 0x10
    const val SET_EFFECT = 0x03
    const val SET_BRIGHTNESS = 0x05
    private const val GET = 0x80

    private var transactionId = 0x20

    /** Runs from 0x20 up to 0xFE, then wraps to 0x14, like the device classes' own counter. */
    @JvmStatic
    @Synchronized
    fun nextTransactionId(): Int {
        transactionId = if (transactionId >= 0xFE) 0x14 else transactionId + 1
        return transactionId
    }

    @JvmStatic
    fun header(dataLength: Int, commandId: Int, varstore: Int, zone: Int) = byteArrayOf(
        nextTransactionId().toByte(), dataLength.toByte(), 0, 0,
        CLASS_CHROMA.toByte(), commandId.toByte(), varstore.toByte(), zone.toByte()
    )

    @JvmStatic
    fun createBleGetChromaEffect(varstore: Int, zone: Byte) = header(0, GET or SET_EFFECT, varstore, zone.toInt())
}
