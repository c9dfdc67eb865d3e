/*
 * Tests EventBus delivery: delayed posts, sticky events, unregistering, and matching by event
 * class. Handlers use Dispatchers.Unconfined and add what they receive to got.
 */
package com.syrafen.kailiota.util

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private open class Signal

    /**
     * Ping extends Signal so that delivery to a parent class can be tested.
     */
    private data class Ping(val n: Int) : Signal()

    /**
     * A thread-safe list, because a delayed post can add to it from another thread while the test
     * reads it.
     */
    private val got = CopyOnWriteArrayList<Any>()

    /**
     * EventBus is shared across tests, so both keys are removed after each test.
     */
    @After
    fun unRegister() = listOf("test", "any").forEach { EventBus.unRegister(it) }

    private fun register() = EventBus.register("test", Dispatchers.Unconfined, Ping::class.java) { got.add(it) }

    @Test
    fun delayedPostArrivesAfterItsDelay() {
        register()
        EventBus.post(Ping(1), 300)
        Thread.sleep(150)
        assertEquals(listOf<Ping>(), got)
        // 150 + 450 = 600 ms in all, well past the 300 ms delay.
        Thread.sleep(450)
        assertEquals(listOf(Ping(1)), got)
    }

    @Test
    fun stickyEventReachesALaterRegisterSticky() {
        EventBus.postSticky(Ping(2))
        assertEquals(listOf<Ping>(), got)
        EventBus.registerSticky("test", Dispatchers.Unconfined, Ping::class.java) { got.add(it) }
        // Sticky events stay until removed, so removing it keeps it from reaching later tests.
        EventBus.removeStickyEvent(Ping::class.java)
        assertEquals(listOf(Ping(2)), got)
    }

    @Test
    fun unRegisterStopsDelivery() {
        register()
        EventBus.post(Ping(3))
        EventBus.unRegister("test")
        EventBus.post(Ping(4))
        assertEquals(listOf(Ping(3)), got)
    }

    @Test
    fun anEventReachesTheSubscriberOfItsParentClassOnly() {
        EventBus.register("test", Dispatchers.Unconfined, Signal::class.java) { got.add(it) }
        EventBus.register("any", Dispatchers.Unconfined, Any::class.java) { got.add("any") }
        EventBus.post(Ping(5))
        // Only the Signal handler got the Ping; the Any handler added no "any".
        assertEquals(listOf(Ping(5)), got)
    }
}
