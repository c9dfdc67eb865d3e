/*
 * Stand-in for BluetoothKit's search types (not served by any registry): only what BleBuz and
 * MainVM use. See BluetoothClient.
 */
package com.inuker.bluetooth.library.search

class SearchRequest private constructor(val duration: Int) {
    class Builder {
        private var duration = 0

        /**
         * In this stub a second call replaces the duration, while BluetoothKit queues each call as
         * one more search task.
         */
        fun searchBluetoothLeDevice(duration: Int) = apply { this.duration = duration }

        fun build() = SearchRequest(duration)
    }
}

data class SearchResult(val name: String, val address: String)

interface SearchResponse {
    fun onSearchStarted()

    fun onDeviceFounded(device: SearchResult)

    fun onSearchStopped()

    fun onSearchCanceled()
}
