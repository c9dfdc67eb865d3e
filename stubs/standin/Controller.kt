/*
 * Stand-in for the refrigeration controller, a device that can't be had here. It is made with its
 * name, MAC address, version text, set temperature, 40-byte parameter block and flash capacity,
 * and while it is in range (Radio.bringInRange) it answers the app's frames from that state, as
 * ../shared/controller-protocol.md says: version, get and set the set temperature, get and set the
 * parameters, and the OTA upgrade (header, 128-byte batches, result), whose image it keeps.
 */
package standin

import java.io.ByteArrayOutputStream
import java.util.UUID

class Controller(
    name: String,
    address: String,
    val version: String,
    setTemp: Int,
    params: ByteArray,
    val flashCapacity: Int
) : Peripheral(name, address) {
    @Volatile
    var setTemp = setTemp
        private set

    @Volatile
    var params = params.copyOf()
        private set

    /** The last image that was upgraded to whole. */
    @Volatile
    var firmware = ByteArray(0)
        private set

    private val image = ByteArrayOutputStream()
    private var imageSize = 0
    private var imageSum = 0
    private var nextBatch = -1

    override fun onWrite(service: UUID, character: UUID, value: ByteArray) {
        if (service != SERVICE || character != WRITE || value.size < 5) return
        if (value[0] != 0xAA.toByte() || value[1] != 0x55.toByte()) return
        val payload = value.copyOfRange(4, value.size - 1)
        if (payload.size != u(value[3]) || low8(value.copyOfRange(2, value.size - 1)) != u(value.last())) return
        when (u(value[2])) {
            0x11 -> reply(0x11, version.toByteArray(Charsets.US_ASCII))
            0x12 -> reply(0x12, byteArrayOf(0, toSignMagnitude(setTemp), 0, 0))
            0x13 -> {
                setTemp = fromSignMagnitude(payload[1])
                reply(0x13, byteArrayOf(0))
            }
            0x14 -> reply(0x14, params)
            0x15 -> {
                params = payload
                reply(0x15, byteArrayOf(0))
            }
            0x61 -> startUpgrade(payload)
            0x62 -> takeBatch(payload)
        }
    }

    private fun startUpgrade(header: ByteArray) {
        imageSize = (4..7).fold(0) { size, i -> size * 256 + u(header[i]) }
        imageSum = u(header[9])
        image.reset()
        if (imageSize > flashCapacity) {
            nextBatch = -1
            reply(0x63, byteArrayOf(2))
            return
        }
        nextBatch = 0
        reply(0x61, byteArrayOf(0))
        reply(0x62, byteArrayOf(0, 0))
    }

    private fun takeBatch(batch: ByteArray) {
        val number = u(batch[0]) * 256 + u(batch[1])
        val slice = batch.copyOfRange(4, batch.size)
        if (nextBatch < 0 || number != nextBatch || slice.size != u(batch[2]) || low8(slice) != u(batch[3])) {
            nextBatch = -1
            reply(0x63, byteArrayOf(1))
            return
        }
        image.write(slice)
        nextBatch++
        if (image.size() < imageSize) {
            reply(0x62, byteArrayOf((nextBatch shr 8).toByte(), nextBatch.toByte()))
            return
        }
        nextBatch = -1
        val received = image.toByteArray()
        if (received.size == imageSize && low8(received) == imageSum) {
            firmware = received
            reply(0x63, byteArrayOf(0))
        } else {
            reply(0x63, byteArrayOf(1))
        }
    }

    private fun reply(cmd: Int, payload: ByteArray) {
        val body = byteArrayOf(cmd.toByte(), payload.size.toByte()) + payload
        notify(SERVICE, NOTIFY, byteArrayOf(0xAA.toByte(), 0x55) + body + low8(body).toByte())
    }

    private fun u(b: Byte) = b.toInt() and 0xFF

    private fun low8(bytes: ByteArray) = bytes.sumOf { u(it) } and 0xFF

    private fun toSignMagnitude(t: Int) = (if (t < 0) 0x80 or -t else t).toByte()

    private fun fromSignMagnitude(b: Byte) = if (u(b) and 0x80 != 0) -(u(b) and 0x7F) else u(b)

    companion object {
        val SERVICE: UUID = UUID.fromString("00002b00-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("00002b12-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb")
    }
}
