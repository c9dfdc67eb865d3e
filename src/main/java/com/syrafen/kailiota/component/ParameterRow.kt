/*
 * Shows a stateless one-line field. It holds values[param], or an empty text when the map has no
 * entry, and sends every edit with its parameter to onValueChange. The field changes only after
 * the caller updates the map.
 */
package com.syrafen.kailiota.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.syrafen.kailiota.model.DeviceParameter

/**
 * One parameter of DeviceParametersPanel: its name and a one-line field with its value.
 */
@Composable
fun ParameterRow(
    param: DeviceParameter,
    values: Map<DeviceParameter, String>,
    enabled: Boolean,
    onValueChange: (DeviceParameter, String) -> Unit
) {
    // The label is the enum name, e.g. CABINET_TEMPERATURE_MIN, which the tests use to find the
    // field.
    OutlinedTextField(
        value = values[param] ?: "",
        onValueChange = { onValueChange(param, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(param.name) },
        enabled = enabled,
        singleLine = true
    )
}
