/*
 * Reads a bin file's bytes from a Uri and passes them to the view model's otaUpgrade on the main
 * thread. An exception from the read or from otaUpgrade is logged instead of thrown.
 */
package com.syrafen.kailiota

import android.content.Context
import android.net.Uri
import com.orhanobut.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 读取 bin 文件
internal class BinFileReader(
    private val context: Context,
    private val uri: Uri,
    private val vm: MainVM
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val byteArray = readBytesFromUri(context, uri)

            // 回到主线程，展示成功信息并将字节数组交给 ViewModel
            withContext(Dispatchers.Main) {
                Logger.d("成功读取 bin 文件！大小: ${byteArray.size} 字节")
                Logger.d(byteArray.size)
                // Reached only after a full read succeeds; an exception thrown inside otaUpgrade
                // is also caught below.
                vm.otaUpgrade(byteArray)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                Logger.d("读取失败: ${e.localizedMessage}")
            }
        }
    }
}
