package com.syrafen.kailiota

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.syrafen.kailiota.util.ParameterParser
import org.robolectric.Shadows.shadowOf
import standin.Controller
import standin.Radio

/** A stand-in controller, put in range. */
fun controllerInRange(
    name: String = "冷库控制器",
    address: String = "C8:47:8C:00:00:01",
    version: String = "KL-1.0.3",
    setTemp: Int = 4,
    flashCapacity: Int = 4096
) = Controller(name, address, version, setTemp, ParameterParser().coldStorageToRaw(), flashCapacity)
    .also { Radio.bringInRange(it) }

/** Runs the main looper until condition holds. */
fun waitFor(what: String, timeoutMillis: Long = 5000, condition: () -> Boolean) {
    // Each pass checks the condition, then runs the queued main-looper tasks and sleeps 10 ms so
    // that radio-thread callbacks can post theirs.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // Past the deadline, check throws IllegalStateException naming what.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Substring match over the merged tree; true if any node matches.
 */
fun ComposeTestRule.hasText(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * waitUntil throws if the text is absent after 5 s.
 */
fun ComposeTestRule.waitForText(text: String) = waitUntil(5000) { hasText(text) }
