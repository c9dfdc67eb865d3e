package com.syrafen.kailiota

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnRootPage() {
        rule.onNodeWithText("扫描设备").assertIsDisplayed()
        rule.onNodeWithText("OTA升级").assertIsDisplayed()
        rule.onNodeWithText("获取版本号").assertIsDisplayed()
        rule.onNodeWithText("连接设备").assertIsDisplayed()
    }
}
