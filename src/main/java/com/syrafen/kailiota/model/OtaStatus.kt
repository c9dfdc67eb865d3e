package com.syrafen.kailiota.model

/**
 * The OTA state shown on the root page.
 */
data class OtaStatus(val text: String)
