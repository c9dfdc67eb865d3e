/*
 * Holds the UUID strings for one service and two characteristics, plus two helpers that sum bytes
 * modulo 256.
 */
package com.syrafen.kailiota.app

const val SERVICE_UUID_STR = "00002b00-0000-1000-8000-00805f9b34fb"
const val NOTIFY_CHARACTERISTIC_UUID_STR = "00002b10-0000-1000-8000-00805f9b34fb"
const val WRITE_STR = "00002b12-0000-1000-8000-00805f9b34fb"

fun ByteArray.checksumLow8(): Byte {
    var sum = 0
    for (b in this) {
        // Masking treats each byte as unsigned, so -1 adds 255 instead of subtracting 1.
        sum += b.toInt() and 0xFF
    }
    return (sum and 0xFF).toByte()
}

fun ByteArray.frameChecksumLow8(): Byte {
    var sum = 0
    // Skips the first two bytes and the last byte, so arrays shorter than 3 bytes make copyOfRange
    // throw.
    val dps = this.copyOfRange(2, this.size - 1)
    for (dp in dps) {
        sum += dp.toInt() and 0xFF
    }
    return (sum and 0xFF).toByte()
}
