/*
 * Routes events to callbacks grouped by context name and delivers each post on coroutines.
 * register keeps one Event per event class in a context's map. post, either at once or after a
 * delay on the IO scope, walks a snapshot of all contexts and hands the event to the matching
 * Event, which runs the callback on its dispatcher. postSticky only caches the latest event of
 * each class, and registerSticky replays that cached event. Unregistering cancels pending
 * deliveries through each Event's job, which is a child of the bus's job.
 */
package com.syrafen.kailiota.util

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * function:事件总线
 *
 **/
private const val TAG = "EventBus"

/**
 * A null argument logs an empty string.
 */
private fun log(any: Any?) {
    Log.i(TAG, any?.toString() ?: "")
}

object EventBus : CoroutineScope {

    /**
     * Each delayed post and each Event's job is a child of this job.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
    //key ： contextName, value: map(signature and the event)
    private val contextMap: ConcurrentHashMap<String, MutableMap<Class<*>, Event<*>>> =
        ConcurrentHashMap()

    //用来缓存粘性事件的map
    private val mStickyEventMap: ConcurrentHashMap<Class<*>, Any> = ConcurrentHashMap<Class<*>, Any>()


    @JvmStatic
    fun <T> register(
        contextName: String,
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        eventClass: Class<T>,
        exceptionCallBack: ((Throwable) -> Unit)? = null,
        eventCallBack: (T) -> Unit
    ) {

        log("register contextName=$contextName eventClass=$eventClass")
        // An existing context map is reused, so one name can hold several classes. Registering the
        // same class again replaces its Event.
        val map = if (contextMap.containsKey(contextName)) {
            log("registered")
            contextMap[contextName]!!
        } else {
            log("registering")
            val it = ConcurrentHashMap<Class<*>, Event<*>>()
            contextMap[contextName] = it
            it
        }

        map[eventClass] =
            Event(this, dispatcher, eventCallBack, exceptionCallBack)
    }

    @JvmStatic
    fun <T> registerSticky(
        contextName: String,
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        eventClass: Class<T>,
        exceptionCallBack: ((Throwable) -> Unit)? = null,
        eventCallBack: (T) -> Unit
    ) {

        log("registerSticky contextName=$contextName eventClass=$eventClass")
        register(contextName, dispatcher, eventClass, exceptionCallBack, eventCallBack)
        // The cached event goes through postEvent, so every context registered for that class
        // receives it, not only this one.
        mStickyEventMap[eventClass]?.let {
            postEvent(it)
        }
    }

    @JvmStatic
    fun post(event: Any, delayTime: Long = 0) {
        log("post event=$event delayTime=$delayTime")
        if (delayTime > 0) {
            // After the delay, post is called again with delay 0, so postEvent delivers the event.
            // unRegisterAll cancels this coroutine if it is still waiting.
            launch {
                delay(delayTime)
                post(event)
            }
        } else {
            postEvent(event)
        }

    }

    @JvmStatic
    fun postSticky(event: Any) {
        log("postSticky event=$event ")
        // This call only caches the event. Nothing is delivered until registerSticky is called for
        // exactly this class.
        mStickyEventMap[event.javaClass] = event
    }

    @JvmStatic
    fun unRegisterAll() {
        log("unRegisterAll ")
        // This cancels pending delayed posts and every Event job, since all of them are children
        // of job.
        coroutineContext.cancelChildren()
        contextMap.forEach {
            it.value.forEach { map ->
                map.value.cancel()
            }
            it.value.clear()
        }
        contextMap.clear()
    }

    @JvmStatic
    fun unRegister(contextName: String) {
        log("unRegister contextName=$contextName ")
        cloneMap().filter { it.key == contextName }.forEach {
            it.value.forEach { map ->
                map.value.cancel()
            }
            it.value.clear()
        }
        contextMap.remove(contextName)
    }

    @JvmStatic
    fun <T> removeStickyEvent(eventType: Class<T>) {
        log("removeStickyEvent eventType=$eventType ")
        mStickyEventMap.remove(eventType)
    }

    private fun postEvent(event: Any) {
        cloneMap().forEach {
            // Only the exact class and its direct superclass match. An event of class B that
            // extends A reaches a registration for A, but not one for A's parent or for an
            // interface. If a context holds both B and A, firstOrNull takes whichever comes first,
            // so one callback runs per context.
            val signature = it.value.keys.firstOrNull { s ->
                (s == event.javaClass || s == event.javaClass.superclass)
            }

            if (signature != null) {
                it.value[signature]?.post(event)
            }


        }
    }

    /**
     * The copy is shallow: the inner per-context maps are still shared with contextMap.
     */
    private fun cloneMap(): ConcurrentHashMap<String, MutableMap<Class<*>, Event<*>>> {
        val map = ConcurrentHashMap<String, MutableMap<Class<*>, Event<*>>>()
        map.putAll(contextMap)
        return map
    }
}

/**
 * One registered callback: post runs it with the event on dispatcher, and a throw goes to
 * exceptionCallBack. cancel drops the posts it has not run yet.
 */
class Event<T>(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val eventCallBack: (T) -> Unit,
    private val exceptionCallBack: ((Throwable) -> Unit)?
) {
    private val job = SupervisorJob(scope.coroutineContext[Job])

    fun post(event: Any) {
        scope.launch(dispatcher + job) {
            try {
                // The cast is unchecked, so a wrong type fails only inside the callback and is
                // handled by the catch below.
                @Suppress("UNCHECKED_CAST")
                eventCallBack(event as T)
            } catch (e: Throwable) {
                // Without exceptionCallBack, the throwable is only logged.
                exceptionCallBack?.invoke(e) ?: log(e)
            }
        }
    }

    fun cancel() {
        job.cancel()
    }
}
