/*
 * Stand-in for BluetoothKit's BluetoothClient (com.inuker.bluetooth.library), which no registry
 * serves: only the members that BleBuz calls. It is a BLE client on the air of standin.Radio: it
 * finds the devices in range, connects to them, turns notifications on, writes to them and reports
 * connection changes, also when a device goes out of range. Callbacks come on the radio's thread.
 */
package com.inuker.bluetooth.library

import android.content.Context
import com.inuker.bluetooth.library.search.SearchRequest
import com.inuker.bluetooth.library.search.SearchResponse
import com.inuker.bluetooth.library.search.SearchResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import standin.Central
import standin.Peripheral
import standin.Radio

object Constants {
    const val REQUEST_SUCCESS = 0
    const val REQUEST_FAILED = -1
    const val STATUS_CONNECTED = 0x10
    const val STATUS_DISCONNECTED = 0x20
}

/**
 * Empty here, unlike BluetoothKit's, which carries the services found on the device.
 */
class BleGattProfile

fun interface BleConnectResponse {
    fun onResponse(code: Int, data: BleGattProfile?)
}

fun interface BleWriteResponse {
    fun onResponse(code: Int)
}

interface BleNotifyResponse {
    fun onNotify(service: UUID, character: UUID, value: ByteArray)

    fun onResponse(code: Int)
}

abstract class BleConnectStatusListener {
    abstract fun onConnectStatusChanged(mac: String, status: Int)
}

class BluetoothClient(context: Context) : Central {
    private val connected = ConcurrentHashMap<String, Peripheral>()
    private val statusListeners = ConcurrentHashMap<String, BleConnectStatusListener>()
    private val notifications = ConcurrentHashMap<String, BleNotifyResponse>()
    private var searchResponse: SearchResponse? = null
    private var searchEnd: Future<*>? = null

    fun search(request: SearchRequest, response: SearchResponse) = Radio.run {
        cancelSearch()
        searchResponse = response
        response.onSearchStarted()
        // Every device in range is reported at once when the search starts, whereas a real scan
        // reports devices as their advertisements arrive.
        Radio.inRange.forEach { response.onDeviceFounded(SearchResult(it.name, it.address)) }
        searchEnd = Radio.schedule(request.duration.toLong()) { finishSearch()?.onSearchStopped() }
    }

    fun stopSearch() = Radio.run { cancelSearch() }

    private fun cancelSearch() {
        searchEnd?.cancel(false)
        finishSearch()?.onSearchCanceled()
    }

    private fun finishSearch(): SearchResponse? = searchResponse.also { searchResponse = null }

    fun registerConnectStatusListener(mac: String, listener: BleConnectStatusListener) {
        statusListeners[mac] = listener
    }

    fun connect(mac: String, response: BleConnectResponse) = Radio.run {
        val device = Radio.inRange.firstOrNull { it.address == mac }
        if (device == null || (device.central != null && device.central != this)) {
            response.onResponse(Constants.REQUEST_FAILED, null)
            return@run
        }
        device.central = this
        connected[mac] = device
        response.onResponse(Constants.REQUEST_SUCCESS, BleGattProfile())
        statusListeners[mac]?.onConnectStatusChanged(mac, Constants.STATUS_CONNECTED)
    }

    fun disconnect(mac: String) = Radio.run {
        connected[mac]?.central = null
        onLinkLost(mac)
    }

    fun notify(mac: String, service: UUID, character: UUID, response: BleNotifyResponse) = Radio.run {
        val isConnected = connected.containsKey(mac)
        if (isConnected) notifications["$mac $service $character"] = response
        response.onResponse(if (isConnected) Constants.REQUEST_SUCCESS else Constants.REQUEST_FAILED)
    }

    fun write(mac: String, service: UUID, character: UUID, value: ByteArray, response: BleWriteResponse) = Radio.run {
        val device = connected[mac]
        device?.onWrite(service, character, value.copyOf())
        response.onResponse(if (device != null) Constants.REQUEST_SUCCESS else Constants.REQUEST_FAILED)
    }

    override fun onNotify(address: String, service: UUID, character: UUID, value: ByteArray) {
        notifications["$address $service $character"]?.onNotify(service, character, value)
    }

    override fun onLinkLost(address: String) {
        connected.remove(address) ?: return
        notifications.keys.removeIf { it.startsWith("$address ") }
        statusListeners[address]?.onConnectStatusChanged(address, Constants.STATUS_DISCONNECTED)
    }
}
