/*
 * Drives one BLE device from the UI layer, exposing each private mutable flow read-only. Each
 * request builds a command frame with bleBuz.combineData, writes it to the address held in the
 * second element of the current device pair, and waits for one notify reply. Reads and writes of
 * the set temperature, device parameters and version run on viewModelScope and move to
 * Dispatchers.IO around the blocking write-and-wait. Firmware upgrade is split: otaUpgrade stores
 * the file and sends the 0x61 header, then a loop on a single-thread scope takes queued device
 * messages, answers each 0x62 batch request with a slice of that file, and on 0x63 sets the final
 * status. Connection state comes both from the connect callback and from ConnectEvent messages on
 * the EventBus.
 */
package com.syrafen.kailiota

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.inuker.bluetooth.library.search.SearchResult
import com.orhanobut.logger.Logger
import com.syrafen.kailiota.app.ConnectEvent
import com.syrafen.kailiota.app.MApp
import com.syrafen.kailiota.app.SERVICE_UUID_STR
import com.syrafen.kailiota.app.WRITE_STR
import com.syrafen.kailiota.app.checksumLow8
import com.syrafen.kailiota.model.BleWriteReqBean
import com.syrafen.kailiota.model.DeviceParameter
import com.syrafen.kailiota.model.DeviceType
import com.syrafen.kailiota.model.OtaStatus
import com.syrafen.kailiota.util.EventBus
import com.syrafen.kailiota.util.ParameterParser
import java.util.concurrent.Executors
import kotlin.coroutines.ContinuationInterceptor
import kotlin.math.abs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainVM : ViewModel() {
    /**
     * Created on first use from the app context; the doBuz loop started in init reads it almost at
     * once, so in practice it is built along with the view model.
     */
    internal val bleBuz: BleBuz by lazy {
        BleBuz(MApp.app)
    }

    private val _searchResult = MutableSharedFlow<SearchResult>()
    val searchResult = _searchResult.asSharedFlow()

    /**
     * Each scan hit is logged and re-emitted on searchResult; with no replay or buffer, a hit
     * emitted while nobody collects is lost.
     */
    fun scanDevice() {
        this.bleBuz.bleScanGetAll({
            Logger.d(it)

            viewModelScope.launch {
                this@MainVM._searchResult.emit(it)
            }

        }, {

        })
    }

    fun stopSearch() {
        this.bleBuz.stopBleScan()
    }

    /**
     * first is never read here; second is the MAC address that every request and connect call
     * targets. An empty second means no device is chosen, and connectDevice then does nothing.
     */
    internal val _device = MutableStateFlow<Pair<String, String>>(Pair(first = "", second = ""))

    val device = _device.asStateFlow()
    fun setCurrentDevice(device: Pair<String, String>) {
        this._device.value = device

    }



    /**
     * 0 means disconnected, 1 connected, and 2 a connect or disconnect still in flight.
     */
    private val _connectFlag = MutableStateFlow<Int>(0)

    /**
     * Firmware image kept by otaUpgrade so the doBuz loop can slice it when the device asks for
     * batches; null until an upgrade starts.
     */
    private var currentFileDatas: ByteArray? = null
    val connectFlag = _connectFlag.asStateFlow()


    /**
     * Toggles the link, and any call made while the flag is 2 is ignored. A disconnect leaves the
     * flag at 2 and relies on a ConnectEvent for the same address to set it back to 0 or 1; a
     * connect gets its result from the callback.
     */
    fun connectDevice() {

        if (this._device.value.second.length == 0) return;

        if (this._connectFlag.value == 2) return;

        if (this._connectFlag.value == 1) {
            this._connectFlag.value = 2;
            this.bleBuz.kailiDisconnect(this._device.value.second);
            return;
        }
        this._connectFlag.value = 2;
        this.bleBuz.kailiConnect(this._device.value.second) {
            this._connectFlag.value = if (it) 1 else 0
        }
    }

    private val _version = MutableStateFlow("")
    val version = _version.asStateFlow()


    fun fetchVersion() {
        viewModelScope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.e(throwable, "fetchVersion")
        }) {
            // The version is reset before asking, so it stays empty if the wait fails. Command 0x11
            // asks for it.
            _version.value = ""

            withContext(Dispatchers.IO) {
                this@MainVM.bleBuz.writeExecute(BleWriteReqBean(
                    service = SERVICE_UUID_STR,
                    character = WRITE_STR,
                    mac = this@MainVM._device.value.second,
                    data = this@MainVM.bleBuz.combineData(byteArrayOf(), 0x11.toByte())
                ))
                // A null reply throws here, the launch handler logs it, and the version stays
                // empty.
                val notifyData = this@MainVM.bleBuz.notifyWaitKt(10000) ?: throw Exception("Error in First")
                _version.value = notifyData.value ?: ""
            }

        }
    }

    internal val _setTemp = MutableStateFlow("")
    val setTemp = _setTemp.asStateFlow()

    fun fetchSetTemp() {
        viewModelScope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.e(throwable, "fetchSetTemp")
        }) {
            _setTemp.value = ""

            withContext(Dispatchers.IO) {
                refreshSetTemp()
            }

        }
    }

    /**
     * Sends command 0x12 with an empty payload and returns the next notify reply, whose value
     * string callers read; throws when the wait returns null.
     */
    internal suspend fun innerGetSetTemp(): NotifyData {
        val value = this@MainVM.bleBuz.combineData(byteArrayOf(), 0x12.toByte())


        val bleWriteReqBean = BleWriteReqBean(
            service = SERVICE_UUID_STR,
            character = WRITE_STR,
            mac = this._device.value.second,
            data = value
        )

        this@MainVM.bleBuz.writeExecute(bleWriteReqBean)


        val notifyData = this@MainVM.bleBuz.notifyWaitKt(10000) ?: throw Exception("Error in First")

        Logger.d("${notifyData.cmd}  ${notifyData.value}")

        return notifyData

    }

    /**
     * A null reply value becomes an empty string; errors from innerGetSetTemp pass through to the
     * caller.
     */
    internal suspend fun refreshSetTemp() {
        _setTemp.value = innerGetSetTemp().value ?: ""
    }

    /**
     * The four-byte payload carries the temperature in its second byte, e.g. 20 gives 0x14 and -5
     * gives 5 + 0x80 = 0x85, and is sent as command 0x13. The reply is only awaited, never read,
     * and a null reply throws.
     */
    internal suspend fun innerSetSetTemp(transValue: Int) {


        val value = this@MainVM.bleBuz.combineData(
            byteArrayOf(
                0x0,
                // negative values are sent as magnitude with the high bit set
                if (transValue < 0) (abs(transValue) + 0x80).toByte() else transValue.toByte(),
                0,
                0
            ), 0x13.toByte()
        )


        val bleWriteReqBean = BleWriteReqBean(
            service = SERVICE_UUID_STR,
            character = WRITE_STR,
            mac = this._device.value.second,
            data = value
        )

        this@MainVM.bleBuz.writeExecute(bleWriteReqBean)


        this@MainVM.bleBuz.notifyWaitKt(10000) ?: throw Exception("Error in First")

    }


    fun setSetTemp(value: String) {
        viewModelScope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.e(throwable, "setSetTemp")
        }) {

            // Writes, then reads the value back; a non-numeric string only skips the write.
            SetSetTempBlock(value, this@MainVM).invoke(this)

        }
    }


    internal val _selectedDeviceType = MutableStateFlow<DeviceType>(DeviceType.COLD_STORAGE)
    val selectedDeviceType = _selectedDeviceType.asStateFlow()

    fun selectDeviceType(type: DeviceType) {
        _selectedDeviceType.value = type
    }


    /**
     * Parameter values keyed by parameter; filled from the device by getDeviceParameter or changed
     * one at a time by updateDeviceParameter.
     */
    internal val _deviceParameters =
        MutableStateFlow<Map<DeviceParameter, String>>(mapOf())
    val deviceParameters = _deviceParameters.asStateFlow()

    internal val parser: ParameterParser by lazy {
        ParameterParser()
    }

    /**
     * Builds a new map with the entry added or replaced, so collectors see a fresh value; update
     * reruns the lambda if another writer changed the map first.
     */
    fun updateDeviceParameter(parameter: DeviceParameter, value: String) {
        _deviceParameters.update {
            it + (parameter to value)
        }

    }

    /**
     * Command 0x14 with an empty payload; the reply's value string goes to ParameterParser, and a
     * null value is parsed as an empty string.
     */
    internal suspend fun innerGetDeviceParameter(): Map<DeviceParameter, String> {
        val value = this@MainVM.bleBuz.combineData(byteArrayOf(), 0x14.toByte())


        val bleWriteReqBean = BleWriteReqBean(
            service = SERVICE_UUID_STR,
            character = WRITE_STR,
            mac = this._device.value.second,
            data = value
        )

        this@MainVM.bleBuz.writeExecute(bleWriteReqBean)


        val notifyData = this@MainVM.bleBuz.notifyWaitKt(10000) ?: throw Exception("Error in First")

        Logger.d("${notifyData.cmd}  ${notifyData.value}")

        return this.parser.parse(notifyData.value ?: "");
    }

    fun getDeviceParameter() {

        viewModelScope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.e(throwable, "getDeviceParameter")
        }) {
            // Cleared first, so observers see an empty map while the read runs and after a failed
            // read, since the error path never sets it.
            _deviceParameters.value = mapOf()


            withContext(Dispatchers.IO) {
                _deviceParameters.value = innerGetDeviceParameter()
            }

        }
    }


    fun setDeviceParameter() {
        viewModelScope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.e(throwable, "setDeviceParameter")
        }) {
            // The map is emptied before SetDeviceParameterBlock is handed this view model on
            // Dispatchers.IO.
            _deviceParameters.value = mapOf()


            withContext(Dispatchers.IO) {
                SetDeviceParameterBlock(this@MainVM).invoke(this)
            }

        }
    }


    private val _showProgress = MutableStateFlow<Boolean>(false)
    val showProgress = _showProgress.asStateFlow()


    private val _currentProgress = MutableStateFlow<Int>(0)
    val currentProgress = _currentProgress.asStateFlow()

    /**
     * Starts at 100 and is replaced by the batch count when the first 0x62 request arrives.
     */
    private val _totalProgress = MutableStateFlow<Int>(100)
    val totalProgress = _totalProgress.asStateFlow()


    /**
     * Bytes of firmware per 0x62 packet; a 300-byte file gives (300 + 127) / 128 = 3 batches, the
     * last holding 44 bytes.
     */
    private val EACH_BATCH = 128


    /**
     * The scope is not tied to viewModelScope; onCleared cancels it and shuts its executor down.
     */
    val buzScope = CoroutineScope(
        Executors.newSingleThreadExecutor().asCoroutineDispatcher() +
                SupervisorJob() +
                CoroutineName("MainVM-buzScope")
    )

    /**
     * The queue loop starts as soon as the view model exists. The ConnectEvent listener runs on
     * the main dispatcher and ignores events for any address but the current one.
     */
    init {
        doBuz()
        EventBus.register("MainVM", Dispatchers.Main, ConnectEvent::class.java) {
            if (it.mac == this._device.value.second) {
                this._connectFlag.value = if (it.isConnected) 1 else 0
            }
        }
    }

    private val _error = MutableSharedFlow<String>()
    val error = _error.asSharedFlow()

    private val _otaStatus = MutableStateFlow<OtaStatus>(OtaStatus("暂未开始"))
    val otaStatus = _otaStatus.asStateFlow()


    fun otaUpgrade(fileDatas: ByteArray) {
        // Stored before anything is sent, so batch requests reaching the doBuz loop find the new
        // file.
        currentFileDatas = fileDatas
        // Four fixed bytes, the file size as four big-endian bytes, a fixed 0x80 and the file
        // checksum. A size of 70000 (0x011170) becomes 0x00, 0x01, 0x11, 0x70.
        val byteArray = byteArrayOf(
            0x31, 0x32, 0x33, 0x34,
            ((fileDatas.size / 256) / 256 / 256).toByte(),
            ((fileDatas.size / 256) / 256 % 256).toByte(),
            ((fileDatas.size / 256) % 256).toByte(),
            (fileDatas.size % 256).toByte(),
            0x80.toByte(),
            fileDatas.checksumLow8()
        )

        Logger.d(currentFileDatas?.size ?: 0)



        // Only the header goes out here, as command 0x61; doBuz sends the data batches later, as
        // the device asks for them.
        viewModelScope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.e(throwable, "otaUpgrade")
        }) {
            val writeValue = this@MainVM.bleBuz.combineData(
                byteArray,
                0x61.toByte()
            )


            val bleWriteReqBean = BleWriteReqBean(
                service = SERVICE_UUID_STR,
                character = WRITE_STR,
                mac = this@MainVM._device.value.second,
                data = writeValue
            )

            this@MainVM.bleBuz.writeExecute(bleWriteReqBean)


            delay(200)

        }

    }

    fun otaStart() {
    }

    /**
     * The cast holds because buzScope was built on an executor dispatcher; closing it shuts that
     * executor down after the loop is cancelled.
     */
    override fun onCleared() {
        buzScope.cancel()
        (buzScope.coroutineContext[ContinuationInterceptor] as ExecutorCoroutineDispatcher).close()
    }


    private fun doBuz() {


        // A single-thread dispatcher handles queue elements one at a time, in the order they
        // arrive. The loop ends when take() yields null or buzScope is cancelled. A thrown error
        // ends it too, and the handler logs it and starts the loop again.
        buzScope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.e(throwable, "doBuz")
            doBuz()
        }) {
            while (true) {
                // runInterruptible lets cancelling buzScope interrupt the blocking take.
                val element = runInterruptible { this@MainVM.bleBuz.provideQueue().take() } ?: break;

                when (element.cmd) {

                    // A 0x61 message from the device turns the progress display on, written on the
                    // main dispatcher.
                    0x61 -> {
                        withContext(Dispatchers.Main) {

                            this@MainVM._showProgress.value = true
                        }

                    }


                    0x62 -> {

                        // 只处理当前需要发送的批次


                        currentFileDatas?.let {


                            // Ceiling division gives the batch total, recomputed on every request.
                            val totalBatches = (it.size + EACH_BATCH - 1) / EACH_BATCH
                            this@MainVM._totalProgress.value = totalBatches

                            val otaData = element
                            Logger.d("包数量:${totalBatches}  otaData-value:${otaData.value?.toIntOrNull()}")
                            // A null value means batch 0, and a non-numeric one becomes -1, so the
                            // range check below drops it.
                            val batchNo = otaData.value?.let { v -> v.toIntOrNull() ?: -1 } ?: 0
                            if (batchNo !in 0 until totalBatches) {
                                Logger.d("batchNo out of range: ${otaData.value}")
                                return@let
                            }
                            // The slice is cut at the file end, so the last one may be shorter
                            // than EACH_BATCH.
                            val realPacket =
                                it.copyOfRange(
                                    batchNo * EACH_BATCH,
                                    minOf(
                                        (batchNo + 1) * EACH_BATCH, it.size
                                    )
                                )
                            // Header bytes are the batch number's high byte, its low byte, the
                            // slice length and the slice checksum, then the slice follows, all
                            // sent as 0x62. Batch 2 of a 300-byte file starts 0x00, 0x02, 0x2C; a
                            // full 128-byte slice has length byte 0x80.
                            val writeValue = this@MainVM.bleBuz.combineData(
                                byteArrayOf(
                                    (batchNo / 256).toByte(),
                                    (batchNo % 256).toByte(),
                                    realPacket.size.toByte(),
                                    realPacket.checksumLow8()
                                ) + realPacket,
                                0x62.toByte()
                            )


                            val bleWriteReqBean = BleWriteReqBean(
                                service = SERVICE_UUID_STR,
                                character = WRITE_STR,
                                mac = this@MainVM._device.value.second,
                                data = writeValue
                            )

                            this@MainVM.bleBuz.writeExecute(bleWriteReqBean)

                            // Progress counts batches sent, so batch 2 sets it to 3. When the
                            // value was null, batch 0 is sent but progress stays unchanged.
                            otaData.value?.toIntOrNull()?.let { progress ->
                                this@MainVM._currentProgress.value = progress + 1
                            }
                        }
                    }

                    0x63 -> {


                        Logger.d("0x63 ${element.value}")
                        // Value 0 means success; anything else, null included, is shown as a
                        // failure with the code.
                        if (element.value?.toIntOrNull() == 0) {
                            this@MainVM._otaStatus.value = OtaStatus("升级成功")
                        } else {
                            this@MainVM._otaStatus.value = OtaStatus("升级失败，失败码:${element.value}")
                        }
                    }

                    else -> {

                    }
                }

            }
        }

    }


}
