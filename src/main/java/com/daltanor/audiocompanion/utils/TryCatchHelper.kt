package com.daltanor.audiocompanion.utils

// The block is accepted but not run.
fun <T> justTry(tryBlock: () -> T?) {
}
