/*
 * Gives every row a null content type, but an out-of-range index still throws.
 */
package com.syrafen.kailiota

class DeviceListItemContentType(
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // 默认内容类型：只取出元素，返回 null
        @Suppress("UnusedExpression")
        items[index]
        return null
    }
}
