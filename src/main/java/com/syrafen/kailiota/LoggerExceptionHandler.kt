/*
 * Routes uncaught coroutine exceptions to the Logger debug output.
 */
package com.syrafen.kailiota

import com.orhanobut.logger.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Callers pass CoroutineExceptionHandler.Key so that coroutines pick up this element as their
 * exception handler.
 */
class LoggerExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    // 捕获异常
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.d(exception)

    }
}
