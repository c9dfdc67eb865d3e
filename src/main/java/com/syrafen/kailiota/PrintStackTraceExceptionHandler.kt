/*
 * A coroutine exception handler that prints the stack trace of each uncaught exception to standard
 * error.
 */
package com.syrafen.kailiota

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class PrintStackTraceExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    // 捕获异常
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The exception is only printed and is not rethrown from here.
        exception.printStackTrace()
    }
}
