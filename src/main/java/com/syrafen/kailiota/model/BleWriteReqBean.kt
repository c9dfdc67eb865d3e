package com.syrafen.kailiota.model

/**
 * One write to a device: the frame in data goes to characteristic character of service on mac.
 */
data class BleWriteReqBean(
    val service: String,
    val character: String,
    val mac: String,
    val data: ByteArray
)
