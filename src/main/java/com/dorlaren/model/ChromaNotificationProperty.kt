/*
 * Carries a mode's notification flags; only the checked state changes after construction.
 */
package com.dorlaren.model

@kotlinx.serialization.Serializable
data class ChromaNotificationProperty(
    val notificationName: String = "",
    val showNotification: Boolean,
    var isNotificationChecked: Boolean,
) : java.io.Serializable
