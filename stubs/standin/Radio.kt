/*
 * Stand-in for the air between this machine and BLE devices, which can't be had here: which
 * devices are in range, and the one thread on which all radio traffic runs. The BluetoothKit
 * stand-in (BluetoothClient) is its Central; standin.Controller is a Peripheral.
 */
package standin

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

object Radio {
    val inRange = CopyOnWriteArrayList<Peripheral>()

    private val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "radio").apply { isDaemon = true } }

    fun bringInRange(device: Peripheral) {
        inRange.addIfAbsent(device)
    }

    /** The device goes away: its connection, if any, is lost. */
    fun takeOutOfRange(device: Peripheral) = run {
        inRange.remove(device)
        device.central?.onLinkLost(device.address)
        device.central = null
    }

    fun run(task: () -> Unit) {
        thread.execute(task)
    }

    fun schedule(delayMillis: Long, task: () -> Unit): Future<*> = thread.schedule(task, delayMillis, TimeUnit.MILLISECONDS)
}

/** The connecting side: gets a device's notifications and the loss of its link. */
interface Central {
    fun onNotify(address: String, service: UUID, character: UUID, value: ByteArray)

    fun onLinkLost(address: String)
}

/** A device that can be in range; central is the one connected to it. */
abstract class Peripheral(val name: String, val address: String) {
    @Volatile
    var central: Central? = null

    abstract fun onWrite(service: UUID, character: UUID, value: ByteArray)

    protected fun notify(service: UUID, character: UUID, value: ByteArray) {
        central?.onNotify(address, service, character, value)
    }
}
