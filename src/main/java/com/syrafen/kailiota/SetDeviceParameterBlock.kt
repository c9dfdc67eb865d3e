/*
 * Runs the batch configuration. It sets the temperature, builds the payload for the selected
 * device type, frames it with command byte 0x15, writes it and waits for a reply, then reads the
 * parameters and set temperature back into view model state.
 */
package com.syrafen.kailiota

import com.orhanobut.logger.Logger
import com.syrafen.kailiota.app.SERVICE_UUID_STR
import com.syrafen.kailiota.app.WRITE_STR
import com.syrafen.kailiota.model.BleWriteReqBean
import com.syrafen.kailiota.model.DeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SetDeviceParameterBlock(private val vm: MainVM) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // 1. 设置制冷温度
        val setTempValue = vm.parser.getBatchSetTemp(vm._selectedDeviceType.value)
        vm.innerSetSetTemp(setTempValue)

        // Each 100 ms pause keeps one device exchange from starting right after the previous one.
        delay(100)

        // 2. 设置设备参数
        val raw = when (vm._selectedDeviceType.value) {
            // Any device type not listed here falls back to the cold storage payload.
            DeviceType.COLD_STORAGE -> vm.parser.coldStorageToRaw()
            DeviceType.OPEN_DISPLAY -> vm.parser.openDisplayToRaw()
            DeviceType.FREEZER -> vm.parser.freezerToRaw()
            DeviceType.LARGE_UNIT_FREEZER -> vm.parser.largeUnitFreezerToRaw()
            DeviceType.MILK_TEA_MACHINE -> vm.parser.milkTeaMachineToRaw()
            else -> vm.parser.coldStorageToRaw()
        }

        // 3. 发出配置写入命令
        val cmdDataRaw = vm.bleBuz.combineData(raw, 0x15.toByte())
        val writeBeanConfig = BleWriteReqBean(
            SERVICE_UUID_STR,
            WRITE_STR,
            vm._device.value.second,
            cmdDataRaw
        )

        // note： 写入设置参数部分
        vm.bleBuz.writeExecute(writeBeanConfig)
        // If no reply arrives within 10 seconds, an exception aborts the block and the read-back
        // steps are skipped.
        val setDeviceParameterResp =
            vm.bleBuz.notifyWaitKt(10_000L) ?: throw Exception("Error in First")
        Logger.d("${setDeviceParameterResp.cmd}  ${setDeviceParameterResp.value}")

        delay(100)
        // 4. 读取
        vm._deviceParameters.value = vm.innerGetDeviceParameter()

        delay(100)
        // If the read returns no value, the state shows the literal text Unknow.
        vm._setTemp.value = vm.innerGetSetTemp().value ?: "Unknow"
    }
}
