package com.syrafen.kailiota

import androidx.lifecycle.ViewModelStore
import com.syrafen.kailiota.model.DeviceParameter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Controller
import standin.Radio

@RunWith(RobolectricTestRunner::class)
class MainVMTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh MainVM.
     */
    private val vm = MainVM()

    @Before
    fun clearRange() = Radio.inRange.clear()

    private fun connect(controller: Controller) {
        vm.setCurrentDevice(controller.name to controller.address)
        vm.connectDevice()
        // connectFlag 1 means connected and 0 means not connected.
        waitFor("connected") { vm.connectFlag.value == 1 }
    }

    /** Lets the app run for a while, for what must not happen. */
    private fun settle() = runCatching { waitFor("nothing", 400) { false } }

    @Test
    fun connectionEndsDisconnectedWithoutADeviceInRangeAndWhenItGoesAway() {
        vm.connectDevice()
        // With no current device, the flag stays 0 straight away.
        assertEquals(0, vm.connectFlag.value)

        vm.setCurrentDevice("冷库控制器" to "C8:47:8C:00:00:09")
        vm.connectDevice()
        // This address is not in range, so the stub refuses the connection.
        waitFor("connect refused") { vm.connectFlag.value == 0 }

        val controller = controllerInRange()
        connect(controller)
        // Going out of range makes the stub report a lost link.
        Radio.takeOutOfRange(controller)
        waitFor("link lost") { vm.connectFlag.value == 0 }
    }

    @Test
    fun otaErrorPaths() {
        // An OTA reply with no upgrade running leaves the progress at 0.
        vm.bleBuz.provideQueue().put(OTAData(byteArrayOf(), 0x62, "0"))
        settle()
        assertEquals(0, vm.currentProgress.value)

        val controller = controllerInRange(flashCapacity = 256)
        connect(controller)
        vm.otaUpgrade(ByteArray(300))
        // A 300-byte image does not fit the 256-byte flash, and failure code 2 is shown.
        waitFor("over capacity") { vm.otaStatus.value.text == "升级失败，失败码:2" }

        vm.otaUpgrade(ByteArray(200) { it.toByte() })
        waitFor("upgraded") { vm.otaStatus.value.text == "升级成功" }
        // Outside the file's two batches: skipped, so the idle controller gets no batch to refuse.
        listOf("2", "x").forEach { vm.bleBuz.provideQueue().put(OTAData(byteArrayOf(), 0x62, it)) }
        settle()
        assertEquals("升级成功", vm.otaStatus.value.text)
        assertEquals(2, vm.currentProgress.value)
        // The extra replies change neither the status nor the 2 / 2 progress.
        assertEquals(2, vm.totalProgress.value)
    }

    @Test
    fun setTemperatureWithTextThatIsNotANumberOnlyReadsBack() {
        val controller = controllerInRange(setTemp = -5)
        connect(controller)
        vm.setSetTemp("冷")
        // "冷" is not a number, so nothing is written. The field shows the read-back -5, and the
        // controller keeps -5.
        waitFor("read back") { vm.setTemp.value == "-5" }
        assertEquals(-5, controller.setTemp)
    }

    @Test
    fun readAndEditParameters() {
        connect(controllerInRange())
        vm.getDeviceParameter()
        waitFor("parameters") { vm.deviceParameters.value.size == 28 }
        // The block comes from the cold storage preset, whose minimum reads -2℃ and whose defrost
        // cycle reads 360 minutes.
        assertEquals("-2℃", vm.deviceParameters.value[DeviceParameter.CABINET_TEMPERATURE_MIN])
        assertEquals("360 分钟", vm.deviceParameters.value[DeviceParameter.DEFROST_CYCLE])

        val before = vm.deviceParameters.value
        vm.updateDeviceParameter(DeviceParameter.ADMIN_PASSWORD, "66")
        // The edit replaces one entry and keeps all others.
        assertEquals(before + (DeviceParameter.ADMIN_PASSWORD to "66"), vm.deviceParameters.value)
    }

    /**
     * Finds live threads with a stack frame in a class whose name starts with MainVM$doBuz.
     */
    private fun queueThreads() = Thread.getAllStackTraces().filterValues { stack ->
        stack.any { it.className.startsWith("com.syrafen.kailiota.MainVM\$doBuz") }
    }.keys

    @Test
    fun clearingTheViewModelEndsItsQueueThread() {
        // Runs the looper first so the queue thread exists before the threads are counted.
        settle()
        val before = queueThreads()
        // Clearing the store calls the VM's onCleared, after which exactly one such thread must
        // end.
        ViewModelStore().apply { put("MainVM", vm) }.clear()
        waitFor("queue thread ended") { queueThreads().size == before.size - 1 }
    }
}
