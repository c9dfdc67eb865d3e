/*
 * Replies are sorted by the command byte at index 2. OTA replies go to otaQueue, which a caller
 * drains with take or poll. All others go to notifyQueue, which notifyWaitKt polls. Both queues
 * are fed from the client's callback thread and read on other threads. Writes need a connection
 * made with kailiConnect first, because before the notify subscription succeeds no reply reaches
 * onFrame.
 */
package com.syrafen.kailiota

import android.content.Context
import com.inuker.bluetooth.library.BleConnectStatusListener
import com.inuker.bluetooth.library.BleNotifyResponse
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.Constants
import com.inuker.bluetooth.library.search.SearchRequest
import com.inuker.bluetooth.library.search.SearchResponse
import com.inuker.bluetooth.library.search.SearchResult
import com.orhanobut.logger.Logger
import com.syrafen.kailiota.app.ConnectEvent
import com.syrafen.kailiota.app.NOTIFY_CHARACTERISTIC_UUID_STR
import com.syrafen.kailiota.app.SERVICE_UUID_STR
import com.syrafen.kailiota.app.frameChecksumLow8
import com.syrafen.kailiota.model.BleWriteReqBean
import com.syrafen.kailiota.util.ByteUtils
import com.syrafen.kailiota.util.EventBus
import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The controller's Bluetooth side: scans, connects (turning notifications on), builds and writes
 * frames, and hands the replies on: OTA replies (0x61..0x63) to provideQueue(), every other one to
 * notifyWaitKt. Connection changes are posted on EventBus as ConnectEvent.
 */
class BleBuz(context: Context) {
    private val client = BluetoothClient(context)

    /**
     * Unbounded, so a reply that no caller polls for stays queued. The next notifyWaitKt call then
     * returns it first, in arrival order.
     */
    private val notifyQueue = LinkedBlockingQueue<NotifyData>()

    private val otaQueue = LinkedBlockingQueue<OTAData>()

    /**
     * One listener serves every mac. It passes the mac on so that EventBus subscribers can tell
     * devices apart.
     */
    private val statusListener = object : BleConnectStatusListener() {
        override fun onConnectStatusChanged(mac: String, status: Int) {
            EventBus.post(ConnectEvent(status == Constants.STATUS_CONNECTED, mac))
        }
    }

    /**
     * onFinished runs whether the scan ends on its own after SCAN_MILLIS or is stopped with
     * stopBleScan, so the caller gets a single end signal either way.
     */
    fun bleScanGetAll(onFound: (SearchResult) -> Unit, onFinished: () -> Unit) {
        val request = SearchRequest.Builder().searchBluetoothLeDevice(SCAN_MILLIS).build()
        client.search(request, object : SearchResponse {
            override fun onSearchStarted() {}

            override fun onDeviceFounded(device: SearchResult) = onFound(device)

            override fun onSearchStopped() = onFinished()

            override fun onSearchCanceled() = onFinished()
        })
    }

    fun stopBleScan() {
        client.stopSearch()
    }

    /**
     * callback gets true once the device is connected and its notifications are on.
     */
    fun kailiConnect(mac: String, callback: (Boolean) -> Unit) {
        // Registered before connect so that the STATUS_CONNECTED change raised during the connect
        // is already posted as a ConnectEvent.
        client.registerConnectStatusListener(mac, statusListener)
        // On a failed connect the notify subscription is not tried. On success, the callback's
        // answer is whether the notify subscription succeeded.
        client.connect(mac) { code, _ ->
            if (code != Constants.REQUEST_SUCCESS) return@connect callback(false)
            client.notify(mac, SERVICE, NOTIFY, object : BleNotifyResponse {
                override fun onNotify(service: UUID, character: UUID, value: ByteArray) = onFrame(value)

                override fun onResponse(code: Int) = callback(code == Constants.REQUEST_SUCCESS)
            })
        }
    }

    fun kailiDisconnect(mac: String) {
        client.disconnect(mac)
    }

    /**
     * AA 55 | cmd | len | payload | sum, where sum is frameChecksumLow8 of the frame.
     */
    fun combineData(payload: ByteArray, cmd: Byte): ByteArray {
        // The trailing 0 reserves the checksum slot. The length byte is the size cut to 8 bits, so
        // a 256-byte payload would be written as length 0.
        val frame = byteArrayOf(0xAA.toByte(), 0x55, cmd, payload.size.toByte()) + payload + 0
        // The sum is taken while the last byte is still 0. Per BleBuzTest, cmd 0x13 with payload
        // 00 92 00 00 gives AA 55 13 04 00 92 00 00 A9.
        frame[frame.size - 1] = frame.frameChecksumLow8()
        return frame
    }

    fun writeExecute(bean: BleWriteReqBean) {
        // A failed write is only logged; the caller gets no result.
        client.write(bean.mac, UUID.fromString(bean.service), UUID.fromString(bean.character), bean.data) {
            if (it != Constants.REQUEST_SUCCESS) Logger.e("write failed: ${bean.mac} $it")
        }
    }

    /**
     * The next reply that is not an OTA one, or null when none comes within ms.
     */
    suspend fun notifyWaitKt(ms: Long): NotifyData? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher so the blocking poll does not hold the caller's thread. poll
        // returns null once ms pass.
        notifyQueue.poll(ms, TimeUnit.MILLISECONDS)
    }

    /**
     * The same queue every time; whatever a caller takes from it is gone for other readers.
     */
    fun provideQueue(): BlockingQueue<OTAData> = otaQueue

    private fun onFrame(frame: ByteArray) {
        // Reads the layout combineData writes: byte 2 is cmd and byte 3 is the payload length. A
        // frame shorter than 4 plus that length makes copyOfRange throw.
        val cmd = frame[2].toInt() and 0xFF
        val payload = frame.copyOfRange(4, 4 + (frame[3].toInt() and 0xFF))
        when (cmd) {
            // The OTA payload is read as an unsigned big-endian number, e.g. 01 2C gives 1 * 256 +
            // 44 = 300, passed on as "300".
            0x61, 0x62, 0x63 -> otaQueue.put(
                OTAData(frame, cmd, payload.fold(0L) { n, b -> n * 256 + (b.toInt() and 0xFF) }.toString())
            )
            // The payload is read as ASCII text.
            0x11 -> notifyQueue.put(NotifyData(frame, cmd, String(payload, Charsets.US_ASCII)))
            // Sign and magnitude: bit 7 is the sign.
            0x12 -> notifyQueue.put(NotifyData(frame, cmd, (payload[1].toInt() and 0xFF).let {
                // Only the second payload byte counts. For example, 0x92 gives -(0x12) = -18, 0x04
                // gives 4, and 0x80 gives 0.
                if (it and 0x80 != 0) -(it and 0x7F) else it
            }.toString()))
            else -> notifyQueue.put(NotifyData(frame, cmd, ByteUtils.byteToHex(payload)))
        }
    }

    companion object {
        private const val SCAN_MILLIS = 5000
        private val SERVICE = UUID.fromString(SERVICE_UUID_STR)
        private val NOTIFY = UUID.fromString(NOTIFY_CHARACTERISTIC_UUID_STR)
    }
}
