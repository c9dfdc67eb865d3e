/*
 * Turns a list index into a row key by passing the index and its item to key.
 */
package com.syrafen.kailiota

class DeviceListItemKey(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
