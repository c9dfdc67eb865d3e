package com.syrafen.kailiota

import java.util.HashMap

interface IReceiver {
    /**
     * Both arguments are nullable, so implementations must handle a missing device or result.
     */
    fun onReceive(device: String?, result: HashMap<String, String>?)
}
