/*
 * Pairs raw bytes with a command code and an optional string value.
 */
package com.syrafen.kailiota

data class NotifyData(val raw: ByteArray, val cmd: Int, val value: String? = null)
