/*
 * A Material alert dialog builder subclass that passes its context and theme straight through.
 */
package com.daltanor.audiocompanion.ui.dfu

import android.content.Context

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DfuReleaseFragment(context: Context, theme: Int):MaterialAlertDialogBuilder(context,theme)
