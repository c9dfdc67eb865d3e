/*
 * Checks combineData's frame layout on three cases: a normal payload, an empty payload, and a sum
 * that overflows a byte.
 */
package com.syrafen.kailiota

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BleBuzTest {
    /**
     * Each Int is cut to a byte, so values such as 0xAA can be written unsigned.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun combineDataBuildsTheFrame() {
        // Robolectric supplies the application Context that BluetoothClient's constructor needs.
        val bleBuz = BleBuz(RuntimeEnvironment.getApplication())
        // Set temperature -18: 0x13, four bytes, sum 13 + 04 + 00 + 92 + 00 + 00 = A9.
        assertArrayEquals(bytes(0xAA, 0x55, 0x13, 0x04, 0x00, 0x92, 0x00, 0x00, 0xA9),
            bleBuz.combineData(bytes(0x00, 0x92, 0x00, 0x00), 0x13))
        // With an empty payload the length is 0 and the sum is the command byte alone, 0x11.
        assertArrayEquals(bytes(0xAA, 0x55, 0x11, 0x00, 0x11), bleBuz.combineData(byteArrayOf(), 0x11))
        // The sum keeps its low 8 bits: 62 + 02 + FF + F0 = 0x253.
        assertArrayEquals(bytes(0xAA, 0x55, 0x62, 0x02, 0xFF, 0xF0, 0x53),
            bleBuz.combineData(bytes(0xFF, 0xF0), 0x62))
    }
}
