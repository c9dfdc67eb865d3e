/*
 * Holds reusable composable lambdas for the device parameters panel: two button labels, an
 * empty-state text and a preview. The preview keeps the parameter values in remembered local state
 * and passes them to DeviceParametersPanel along with a change callback, so the panel shows state
 * its caller owns.
 */
package com.syrafen.kailiota.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrafen.kailiota.model.DeviceParameter

/**
 * DeviceParametersPanel 所用的可组合 lambda 单例：按钮文字、空参数提示以及预览内容。
 */
public object ComposableSingletonsDeviceParametersPanelKt {
  /**
   * The RowScope receiver lets this label fill a button's content slot.
   */
  internal val getParametersLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "获取参数")
  }

  internal val oneKeySetLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "一键设置")
  }

  internal val noParametersText: @Composable() (() -> Unit) = {
    Text(text = "暂无参数值")
  }

  /**
   * The map starts empty. Each edit adds or replaces one entry and assigns a new map, which makes
   * the panel recompose with the edit. The get-all and set-all callbacks do nothing here.
   */
  internal val panelPreview: @Composable() (() -> Unit) = {
    var paramValues by remember { mutableStateOf(value = mapOf<DeviceParameter, String>()) }
    DeviceParametersPanel(
      paramValues = paramValues,
      onParamValueChange = { param, value ->
        paramValues = paramValues + (param to value)
      },
      modifier = Modifier.fillMaxWidth().padding(all = 16.dp),
      onParamGetAll = {},
      onParamSetAll = {},
    )
  }
}
