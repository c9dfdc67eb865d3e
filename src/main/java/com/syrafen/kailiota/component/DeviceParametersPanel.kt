/*
 * Renders a card for viewing and editing device parameter values, with optional bulk read and bulk
 * write actions. The panel keeps no state of its own. The caller passes in paramValues, each row's
 * edits go back out through onParamValueChange, and the caller must update the map for the change
 * to show. While isLoading is true, both buttons and every row are disabled and a progress bar
 * appears. A non-null errorMessage is shown unchanged.
 */
package com.syrafen.kailiota.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.syrafen.kailiota.model.DeviceParameter
import com.syrafen.kailiota.ui.theme.KailiOTATheme

/**
 * 设备参数读写组件：onParamGetAll / onParamSetAll 回调可选，未提供时对应按钮禁用。
 */
@Composable
fun DeviceParametersPanel(
    paramValues: Map<DeviceParameter, String>,
    onParamValueChange: (DeviceParameter, String) -> Unit,
    modifier: Modifier = Modifier,
    onParamGetAll: (() -> Unit)? = null,
    onParamSetAll: ((Map<DeviceParameter, String>) -> Unit)? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(text = "设备参数", style = MaterialTheme.typography.titleMedium)
            // Counts only enum entries whose value is present and not blank. With the preview map,
            // this shows "3 / N", where N is the number of DeviceParameter entries.
            Text(
                text = "已有值 ${DeviceParameter.entries.count { paramValues[it]?.isNotBlank() == true } } / ${DeviceParameter.entries.size} 项",
                style = MaterialTheme.typography.bodyMedium
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The safe call only satisfies the nullable type; the button is already disabled
                // when the callback is null.
                OutlinedButton(
                    onClick = { onParamGetAll?.invoke() },
                    modifier = Modifier.weight(1f),
                    enabled = !isLoading && onParamGetAll != null
                ) { Text("读取参数") }
                // Sends the map exactly as received, so missing or blank entries are not filtered
                // or checked here.
                Button(
                    onClick = { onParamSetAll?.invoke(paramValues) },
                    modifier = Modifier.weight(1f),
                    enabled = !isLoading && onParamSetAll != null
                ) { Text("设置参数") }
            }
            // Shown together with the disabled controls, so the user sees why the buttons stopped
            // responding.
            if (isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // This hint appears only when both callbacks are missing. If just one is missing, only
            // its button is disabled and no hint is shown.
            if (onParamGetAll == null && onParamSetAll == null) {
                Text(
                    text = "参数读写接口尚未接入",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = "上下滑动查看全部参数，参数仅供查看，值完整后可一键设置",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Caps the list at 440dp so that a long parameter list scrolls inside the card instead
            // of stretching it. Each row gets the whole map and picks out its own value.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 每个参数一行，以参数名作为 key
                itemsIndexed(
                    DeviceParameter.entries,
                    key = { _, p -> p.name }
                ) { _, param ->
                    ParameterRow(
                        param = param,
                        values = paramValues,
                        enabled = !isLoading,
                        onValueChange = onParamValueChange
                    )
                }
            }
        }
    }
}

/**
 * Supplies no-op callbacks so that both buttons render enabled. Turning off dynamic color keeps
 * the preview on fixed theme colors.
 */
@Preview(showBackground = true)
@Composable
private fun DeviceParametersPanelPreview() {
    KailiOTATheme(dynamicColor = false) {
        DeviceParametersPanel(
            paramValues = mapOf(
                DeviceParameter.DEFROST_CYCLE to "360 分钟",
                DeviceParameter.CABINET_TEMPERATURE_MAX to "8℃",
                DeviceParameter.DEFROST_ENABLED to "开启"
            ),
            onParamValueChange = { _, _ -> },
            onParamGetAll = {},
            onParamSetAll = { _ -> }
        )
    }
}
