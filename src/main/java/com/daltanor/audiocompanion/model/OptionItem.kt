package com.daltanor.audiocompanion.model

/**
 * One dashboard row. optionImage is a drawable resource; recommented marks the buy filters row.
 */
class OptionItem(
    val id: Features,
    val optionImage: Int,
    val optionTitle: String,
    val optionDescription: String,
    val optionValue: Int = 0,
    showSwitch: Boolean = false,
    isOn: Boolean = false,
    val showArrow: Boolean = true,
    val recommented: Boolean = false
) {
    val isSwitchEnabled = showSwitch
    var isSwitchChecked = isOn
    val isChromaDownLoad = false
    val isThx = false
    var isThxSwitchChecked = false
    val isBuyFilters = recommented
}
