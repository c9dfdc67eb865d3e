/*
 * Holds a preview lambda that shows DeviceTypeSelector with the cold storage type selected.
 */
package com.syrafen.kailiota.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrafen.kailiota.model.DeviceType

/**
 * DeviceTypeSelector 所用的可组合 lambda 单例：以冷库类型为选中项的预览内容。
 */
public object ComposableSingletonsDeviceTypeSelectorKt {
  /**
   * The selection callback is empty and the selected value is a constant, so choosing another type
   * still shows COLD_STORAGE as selected.
   */
  internal val selectorPreview: @Composable() (() -> Unit) = {
    DeviceTypeSelector(
      selectedDeviceType = DeviceType.COLD_STORAGE,
      onDeviceTypeSelected = {},
      modifier = Modifier.fillMaxWidth().padding(all = 16.dp),
    )
  }
}
