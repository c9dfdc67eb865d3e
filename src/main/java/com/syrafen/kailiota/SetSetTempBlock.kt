/*
 * Sets the temperature from a text value on the IO dispatcher, then after 100 ms calls
 * refreshSetTemp.
 */
package com.syrafen.kailiota

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class SetSetTempBlock(
    private val value: String,
    private val vm: MainVM
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // 协程语句块
        withContext(Dispatchers.IO) {
            // Non-numeric text skips the write, but the refresh still runs.
            value.toIntOrNull()?.also {
                vm.innerSetSetTemp(it)
            }

            // 延时 100 毫秒
            delay(100)
            vm.refreshSetTemp()
        }
    }
}
