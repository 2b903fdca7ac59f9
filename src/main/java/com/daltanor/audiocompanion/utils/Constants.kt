/*
 * Top-level keys for passing a title and a URL string, plus integer identifiers for tutorial
 * screens and settings entries.
 */
package com.daltanor.audiocompanion.utils

val TITLE = "title"
val URL_STRING = "url_string"

/**
 * Tutorial IDs are distinct values from 1 to 7 but are not in declaration order; TUTORIAL_T3 is 7.
 */
val TUTORIAL_T1 = 1
val TUTORIAL_T2 = 2
val TUTORIAL_T3 = 7
val TUTORIAL_QUARTZ = 4
val TUTORIAL_MERCURY = 5
val TUTORIAL_ANZU = 3
val TUTORIAL_POKEMON = 6

val SETTINGS_AUTOPAUSE = 1
val SETTINGS_RANGE_BOOSTER = 2
val SETTINGS_TIMEOUT = 3
val SETTINGS_FIT_TEST = 4
val SETTINGS_LANGAUGE = 5
val SETTINGS_TUTORIAL = 6
val SETTINGS_FIRMWARE = 7
val SETTINGS_FORGET_DEVICE = 8
val SETTINGS_CONNECTED_DEVICES = 9
val SETTINGS_NOTIF = 10
val SETTINGS_CS = 11
val SETTINGS_MASTER = 12
val SETTINGS_FEEDBACK = 13
val SETTINGS_FAQ = 14
val SETTINGS_ABOUT = 15
val SETTINGS_FACT_RESET = 16
