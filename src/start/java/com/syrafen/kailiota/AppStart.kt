package com.syrafen.kailiota

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.Controller
import standin.Radio

/**
 * The app's start: MainActivity with MApp under Robolectric (its host), with two stand-in
 * controllers in range. Each line read from standard input is one step, after which the page is
 * written as a PNG (path printed) and its texts are printed:
 *   click TEXT          taps the first clickable node whose text contains TEXT (scrolls to it first)
 *   type LABEL=VALUE    replaces the text of the field labelled LABEL
 *   file PATH           answers the open file picker (OTA升级) with that file
 *   wait SECONDS        lets the app run
 * With no input it writes the root page once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // The same parameter block as the cold storage preset, read back by 读取参数.
        val params = com.syrafen.kailiota.util.ParameterParser().coldStorageToRaw()
        // The addresses differ only in the last byte, so a step can pick a row by text, e.g. click
        // 00:02.
        Radio.bringInRange(Controller("冷库控制器", "C8:47:8C:00:00:01", "KL-1.0.3", -2, params, 64 * 1024))
        Radio.bringInRange(Controller("冷柜控制器", "C8:47:8C:00:00:02", "KL-1.1.0", 4, params, 32 * 1024))
        var step = 0
        shot(step)
        generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val (command, argument) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            // A failed step does not end the run, and the page is still written after it.
            try {
                when (command) {
                    "click" -> rule.onAllNodes(hasClickAction() and hasText(argument, substring = true))[0].scrolled().performClick()
                    "type" -> argument.split("=", limit = 2).let { (label, value) ->
                        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).scrolled()
                            .performTextReplacement(value)
                    }
                    "file" -> answerPicker(File(argument))
                    "wait" -> idle((argument.toDouble() * 1000).toLong())
                    else -> println("unknown step: $line")
                }
            } catch (e: Throwable) {
                println("step failed: $line: ${e.message?.lineSequence()?.first()}")
            }
            // The 300 ms pause lets each step's effects show before the shot.
            idle(300)
            shot(++step)
        }
    }

    /**
     * performScrollTo fails for nodes without a scrollable parent; runCatching ignores that, and
     * the action goes on.
     */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    private fun answerPicker(file: File) {
        val activity = rule.activity
        // nextStartedActivityForResult takes the request off the shadow's list, so a second file
        // step finds none.
        val started = shadowOf(activity).nextStartedActivityForResult ?: return println("no file picker is open")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Makes at least one pass, even for 0 ms. The 20 ms sleeps leave time to other threads. E.g.
     * wait 1.5 runs about 1500 ms.
     */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun shot(step: Int) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/page-$step.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // An empty substring matches every node with text, and the unmerged tree keeps each Text
        // separate.
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("page: $file")
        println(texts.joinToString(" | ") { it.replace("\n", " ") })
    }
}

fun main() {
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
