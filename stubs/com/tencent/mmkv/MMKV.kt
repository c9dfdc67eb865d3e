/*
 * Stand-in for Tencent MMKV's one call that the app makes (MApp.onCreate): the served AAR's native
 * library is built for Android only and can't load under Robolectric. Like MMKV, initialize makes
 * the app's files/mmkv folder and returns its path.
 */
package com.tencent.mmkv

import android.content.Context
import java.io.File

class MMKV {
    companion object {
        @JvmStatic
        fun initialize(context: Context): String =
            File(context.filesDir, "mmkv").apply { mkdirs() }.absolutePath
    }
}
