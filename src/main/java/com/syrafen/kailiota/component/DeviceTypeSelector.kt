/*
 * Draws a card with a title and one radio row per DeviceType, in declaration order. It keeps no
 * state: the caller passes the selected type in, a tap only reports the tapped type through
 * onDeviceTypeSelected, and the check mark moves only when the caller passes that type back.
 */
package com.syrafen.kailiota.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import com.syrafen.kailiota.model.DeviceType

/**
 * 设备类型选择：每个 DeviceType 一项，选中项决定一键设置所用的预设。
 */
@Composable
fun DeviceTypeSelector(
    selectedDeviceType: DeviceType,
    onDeviceTypeSelected: (DeviceType) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = "设备类型", style = MaterialTheme.typography.titleMedium)
            DeviceType.entries.forEach { type ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = type == selectedDeviceType,
                            onClick = { onDeviceTypeSelected(type) },
                            role = Role.RadioButton
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null onClick leaves clicks to the row, so there is only one click target
                    // per row.
                    RadioButton(selected = type == selectedDeviceType, onClick = null)
                    // The label is the enum constant's name, e.g. FREEZER, which is the text the
                    // UI tests click.
                    Text(text = type.name)
                }
            }
        }
    }
}
