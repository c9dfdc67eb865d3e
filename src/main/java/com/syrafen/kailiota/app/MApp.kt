/*
 * Sets up logging, MMKV storage and a shared toast helper when the Application is created, and
 * exposes the Application and the helper through static fields.
 */
package com.syrafen.kailiota.app

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.syrafen.kailiota.util.ToastUtils

class MApp : Application() {
    companion object {
        /**
         * Set in onCreate, so reading these any earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var app: Application
        lateinit var toastUtils: ToastUtils
    }
    override fun onCreate() {
        super.onCreate()
        Logger.addLogAdapter(AndroidLogAdapter())
        MMKV.initialize(this)
        app = this
        toastUtils = ToastUtils(this)
    }
}
