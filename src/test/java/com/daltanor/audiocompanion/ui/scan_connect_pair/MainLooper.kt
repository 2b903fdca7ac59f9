package com.daltanor.audiocompanion.ui.scan_connect_pair

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Moves the main looper's clock on, past the buttons' one-second click guard and any due work. */
fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Moves the clock on in 100 ms steps until condition holds; fails after 30 s. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        pass(100)
        Thread.sleep(50)
    }
}
