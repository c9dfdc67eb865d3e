/*
 * Renders a stateless card for reading and writing a target temperature. The caller owns the input
 * text and receives edits through onTemperatureInputChange, while the panel re-parses that text on
 * each recomposition to decide whether the set button is usable. A null get or set callback
 * disables its button. isLoading disables the field and both buttons and shows a progress bar.
 */
package com.syrafen.kailiota.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.syrafen.kailiota.ui.theme.KailiOTATheme

@Composable
fun SetTemperaturePanel(
    temperatureInput: String,
    onTemperatureInputChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    currentTemperature: String? = null,
    onGetTemperature: (() -> Unit)? = null,
    onSetTemperature: ((Double) -> Unit)? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null
) {

    val parsedTemperature = temperatureInput.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
    // Blank input is not marked as an error, so an empty field stays neutral, yet it still parses
    // to null and keeps the set button disabled.
    val isInputInvalid = temperatureInput.isNotBlank() && parsedTemperature == null

    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "设定温度", style = MaterialTheme.typography.titleMedium)
            // A null or blank currentTemperature shows the fallback text; otherwise the value gets
            // the unit appended, so "29.1" becomes "29.1 ℃".
            Text(
                text = "当前设定温度：${currentTemperature?.takeIf { it.isNotBlank() }?.let { "$it ℃" } ?: "暂未获取"}",
                style = MaterialTheme.typography.bodyMedium
            )

            // The field does no filtering of its own: the decimal keyboard only affects which
            // keyboard appears, so any text can reach onTemperatureInputChange and is judged by
            // the parsing above.
            OutlinedTextField(
                value = temperatureInput,
                onValueChange = onTemperatureInputChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("温度") },
                suffix = { Text("℃") },
                supportingText = {
                    Text(text = if (isInputInvalid) "请输入有效的温度数值" else "输入需要设置的温度")
                },
                isError = isInputInvalid,
                enabled = !isLoading,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                ),
                singleLine = true
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = { onGetTemperature?.invoke() },
                    modifier = Modifier.weight(1f),
                    enabled = !isLoading && onGetTemperature != null,
                ) {
                    Text(text = "获取温度", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                // The click handler checks the parsed value and callback again even though enabled
                // already requires both, and passes the value parsed in this composition.
                Button(
                    onClick = {
                        parsedTemperature?.let { onSetTemperature?.invoke(it) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isLoading && parsedTemperature != null && onSetTemperature != null,
                ) {
                    Text(text = "设定温度", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            if (isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Only null hides the message; an empty string still adds an empty line and its
            // spacing.
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error
                )
            }

            // Shown only when both callbacks are absent, which is also when both buttons are
            // disabled.
            if (onGetTemperature == null && onSetTemperature == null) {
                Text(
                    text = "温度读写接口尚未接入",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Valid input plus no-op callbacks leaves both buttons enabled and hides the notice.
 */
@Preview(showBackground = true, widthDp = 420)
@Composable
private fun SetTemperaturePanelPreview() {
    KailiOTATheme(dynamicColor = false) {
        SetTemperaturePanel(
            temperatureInput = "28.5",
            currentTemperature = "29.1",
            onTemperatureInputChange = {},
            onGetTemperature = {},
            onSetTemperature = {}
        )
    }
}
