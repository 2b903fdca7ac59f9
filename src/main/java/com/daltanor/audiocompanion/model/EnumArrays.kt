package com.daltanor.audiocompanion.model

/**
 * The settings lists travel through a Parcel as int arrays of ordinals; a null list stays null.
 */
internal inline fun <reified T : Enum<T>> byOrdinals(ordinals: IntArray?): List<T>? =
    ordinals?.map { enumValues<T>()[it] }

internal fun toOrdinals(list: List<Enum<*>>?): IntArray? = list?.map { it.ordinal }?.toIntArray()
