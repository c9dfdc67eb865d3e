package com.syrafen.kailiota

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.syrafen.kailiota.ui.theme.KailiOTATheme

/**
 * Keeps each composable lambda as one shared instance, so call sites reuse it instead of
 * allocating a new lambda.
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * Applies KailiOTATheme around the root page; setContent uses this lambda so the theme covers
     * the whole tree.
     */
    internal val themedRootPage: @Composable () -> Unit = {
        KailiOTATheme(content = rootPage)
    }

    /**
     * Status and navigation bar padding keep content clear of the system bars, because the
     * activity draws edge to edge.
     */
    internal val rootPage: @Composable () -> Unit = {
        MainRootPage(modifier = Modifier.fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding())
    }

    internal val scanDeviceLabel: @Composable RowScope.() -> Unit = {
        Text("扫描设备")
    }

    internal val otaUpgradeLabel: @Composable RowScope.() -> Unit = {
        Text("OTA升级")
    }

    internal val fetchVersionLabel: @Composable RowScope.() -> Unit = {
        Text("获取版本号")
    }
}
