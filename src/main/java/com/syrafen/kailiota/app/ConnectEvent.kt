/*
 * Carries a connection state change, optionally with the mac string of the device.
 */
package com.syrafen.kailiota.app

data class ConnectEvent(
    val isConnected: Boolean,
    val mac: String? = null
)
