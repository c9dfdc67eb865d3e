package com.syrafen.kailiota

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.syrafen.kailiota.component.DeviceParametersPanel
import com.syrafen.kailiota.model.DeviceParameter
import com.syrafen.kailiota.util.ParameterParser
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Controller
import standin.Radio

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Radio.inRange is shared state, so it is emptied before each test to keep earlier tests'
     * controllers out of the scan.
     */
    @Before
    fun clearRange() = Radio.inRange.clear()

    /**
     * Takes the first node whose text contains text, and scrolls to it first because the page can
     * be taller than the screen.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text, substring = true)[0].performScrollTo().performClick()

    private fun scanAndPick(controller: Controller) {
        click("扫描设备")
        rule.waitForText(controller.address)
        // A scan row shows the name and address on two lines.
        rule.onNodeWithText("${controller.name}\n${controller.address}").performClick()
        rule.waitForText("当前设备：${controller.name} ${controller.address}")
    }

    private fun connect(controller: Controller) {
        scanAndPick(controller)
        click("连接设备")
        // The button's label changes to 断开连接 once the device is connected.
        rule.waitForText("断开连接")
    }

    @Test
    fun startsOnRootPage() {
        listOf("扫描设备", "连接设备", "OTA升级", "获取版本号", "设定温度", "设备类型", "读取参数")
            .forEach { rule.onAllNodesWithText(it)[0].performScrollTo().assertIsDisplayed() }
    }

    @Test
    fun scanListsEachControllerInRangeOnce() {
        click("扫描设备")
        Thread.sleep(300)
        rule.waitForIdle()
        // With no controller in range, no address starting with C8:47 appears after the scan.
        assertFalse(rule.hasText("C8:47"))

        val a = controllerInRange()
        val b = controllerInRange("冷柜控制器", "C8:47:8C:00:00:02", "KL-1.1.0")
        // A second scan lists both controllers, and the check below requires each row exactly
        // once.
        click("扫描设备")
        rule.waitForText(b.address)
        listOf(a, b).forEach {
            assertEquals(1, rule.onAllNodesWithText("${it.name}\n${it.address}").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun pickingARowClosesTheListAndMakesItTheCurrentDevice() {
        val controller = controllerInRange()
        scanAndPick(controller)
        // Picking closes the list: the row text must disappear within 3 s.
        rule.waitUntil(3000) { !rule.hasText("${controller.name}\n") }
    }

    @Test
    fun connectThenDisconnect() {
        val controller = controllerInRange()
        click("连接设备")
        rule.waitForIdle()
        // Without a picked device, connecting reaches no controller, so central stays null.
        assertNull(controller.central)

        connect(controller)
        // The stub client sets central on the controller it connects to, and clears it when it
        // disconnects.
        assertNotNull(controller.central)
        click("断开连接")
        rule.waitForText("连接设备")
        assertNull(controller.central)
    }

    @Test
    fun versionShowsTheConnectedControllersText() {
        val controller = controllerInRange(version = "KL-2.0.7")
        connect(controller)
        click("获取版本号")
        rule.waitForText("版本号：KL-2.0.7")
    }

    @Test
    fun otaUpgradesTheControllerFromAPickedFile() {
        val controller = controllerInRange()
        connect(controller)
        val image = ByteArray(300) { (it * 7).toByte() }
        val file = File.createTempFile("image", ".bin").apply { writeBytes(image) }
        click("OTA升级")
        val activity = rule.activity
        // The OTA button starts an ACTION_GET_CONTENT picker for a result. Robolectric records it,
        // and receiveResult answers as if the file had been picked.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForText("升级成功")
        // For this 300-byte image, the progress reads 3 / 3 when it ends.
        rule.waitForText("3 / 3")
        // The controller's stored firmware must equal the image byte for byte.
        assertArrayEquals(image, controller.firmware)
    }

    @Test
    fun setTemperatureFromThePanel() {
        val controller = controllerInRange(setTemp = 4)
        connect(controller)
        click("获取温度")
        rule.waitForText("当前设定温度：4 ℃")
        // The temperature field is found by its label, 温度.
        rule.onNode(hasSetTextAction() and hasText("温度")).performTextReplacement("-18")
        // Two nodes carry the text 设定温度; the second one sends the typed value.
        rule.onAllNodesWithText("设定温度")[1].performClick()
        rule.waitForText("当前设定温度：-18 ℃")
        assertEquals(-18, controller.setTemp)
    }

    @Test
    fun oneKeySetWritesTheFreezerPresetAndShowsItReadBack() {
        val controller = controllerInRange(setTemp = 4)
        connect(controller)
        // The device type rows are labelled with enum names.
        click("FREEZER")
        click("设置参数")
        rule.waitForText("当前设定温度：-22 ℃")
        // All 28 parameters are read back after the preset is written.
        rule.waitForText("已有值 28 / 28 项")
        // The controller's stored block must equal the freezer preset's raw bytes exactly.
        assertArrayEquals(ParameterParser().freezerToRaw(), controller.params)
        assertEquals(-22, controller.setTemp)
        rule.onNode(hasSetTextAction() and hasText("CABINET_TEMPERATURE_MIN")).performScrollTo()
        // The read-back minimum cabinet temperature is shown as -23℃.
        assertEquals(true, rule.hasText("-23℃"))
    }

    @Test
    fun setParametersHandsThePanelsValuesOn() {
        val values = mapOf(DeviceParameter.ADMIN_PASSWORD to "55")
        var handed: Map<DeviceParameter, String>? = null
        // Replaces the page with the panel alone, so only its onParamSetAll hand-off is tested,
        // with no Bluetooth.
        rule.activity.setContent { DeviceParametersPanel(values, { _, _ -> }, onParamSetAll = { handed = it }) }
        rule.onNodeWithText("设置参数").performClick()
        assertEquals(values, handed)
    }
}
