/*
 * Draws one device-list row as a full-width, white, clickable column that shows the pair's first
 * and second strings on two lines. A tap reports the row's index through the click callback.
 */
package com.syrafen.kailiota

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class DeviceListItemContent(
    private val items: List<Pair<String, String>>,
    private val onDismiss: (() -> Unit)?,
    private val onClick: ((index: Int) -> Unit)?
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws before anything is drawn.
        val item = items[index]
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp) // 统一边距
                .fillMaxWidth()
                .background(Color.White) // 添加背景
                .clickable {
                    // Dismiss runs before the click callback, so a dialog closes before the
                    // selection is handled; a null callback is skipped.
                    onDismiss?.invoke()
                    onClick?.invoke(index)
                }, // 点击时关闭并回调索引
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("${item.first}\n${item.second}") // 显示具体数据
        }
    }
}
