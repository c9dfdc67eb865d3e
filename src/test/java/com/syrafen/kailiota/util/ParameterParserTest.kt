/*
 * Checks ParameterParser's conversions. toRaw needs a complete map with each value in its range.
 * parse needs hex text of exact length, spaces allowed, and gives 28 display strings. The raw
 * layout uses sign-magnitude temperatures, three flags packed into byte 1, and big-endian two-byte
 * minute counts.
 */
package com.syrafen.kailiota.util

import com.syrafen.kailiota.model.DeviceParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ParameterParserTest {
    private val parser = ParameterParser()

    private fun hex(raw: ByteArray) = ByteUtils.byteToHex(raw)

    /** A complete map: every value 0 but the given ones. */
    private fun values(vararg changes: Pair<DeviceParameter, Int>) = DeviceParameter.entries.associateWith { 0 } + changes

    @Test
    fun toRawRefusesAPartialMapAndOutOfRangeValues() {
        assertThrows(IllegalArgumentException::class.java) {
            // A map with one key lacks the others, so it is refused.
            parser.toRaw(mapOf(DeviceParameter.ADMIN_PASSWORD to 1))
        }
        // Each value lies just outside its range: 256 for one byte, -1 below zero, ±128 outside
        // sign-magnitude -127..127, 65536 for two bytes, and 2 for a flag.
        listOf(
            DeviceParameter.ADMIN_PASSWORD to 256,
            DeviceParameter.PROBE_FAILURE_ON_TIME to -1,
            DeviceParameter.CABINET_TEMPERATURE_MIN to -128,
            DeviceParameter.CABINET_TEMPERATURE_MAX to 128,
            DeviceParameter.DEFROST_CYCLE to 65536,
            DeviceParameter.DEFROST_ENABLED to 2
        ).forEach { change ->
            assertThrows(change.toString(), IllegalArgumentException::class.java) { parser.toRaw(values(change)) }
        }
    }

    @Test
    fun parseRefusesWrongLengthAndNonHexAndTakesSpaces() {
        val text = hex(parser.coldStorageToRaw())
        // These texts are one byte short, one byte long, and start with a non-hex character.
        assertThrows(IllegalArgumentException::class.java) { parser.parse(text.dropLast(2)) }
        assertThrows(IllegalArgumentException::class.java) { parser.parse(text + "00") }
        assertThrows(IllegalArgumentException::class.java) { parser.parse("G" + text.drop(1)) }
        val parsed = parser.parse(text)
        // The same bytes written with spaces between them parse the same.
        assertEquals(parsed, parser.parse(ByteUtils.byteToHex(parser.coldStorageToRaw(), " ")))
        assertEquals(28, parsed.size)
    }

    @Test
    fun temperaturesAreSignAndMagnitude() {
        val raw = parser.toRaw(values(DeviceParameter.CABINET_TEMPERATURE_MIN to -2, DeviceParameter.CABINET_TEMPERATURE_MAX to 8))
        // -2 is 0x82: bit 7 is the sign and the low bits are 2.
        assertEquals(0x82.toByte(), raw[2])
        assertEquals(0x08.toByte(), raw[3])
        assertEquals("-2℃", parser.parse(hex(raw))[DeviceParameter.CABINET_TEMPERATURE_MIN])
        raw[2] = 0x80.toByte()
        // 0x80 is a negative zero and reads as 0℃.
        assertEquals("0℃", parser.parse(hex(raw))[DeviceParameter.CABINET_TEMPERATURE_MIN])
    }

    @Test
    fun theThreeFlagsShareByteOne() {
        val all = parser.toRaw(values(
            DeviceParameter.DEFROST_CYCLE_TYPE to 1, DeviceParameter.DEFROST_ENABLED to 1, DeviceParameter.TEMPERATURE_UNIT to 1
        ))
        // The three flags set give 0x0D, which is bits 0, 2 and 3.
        assertEquals(0x0D.toByte(), all[1])
        val parsed = parser.parse(hex(all))
        assertEquals("自然运行时间", parsed[DeviceParameter.DEFROST_CYCLE_TYPE])
        // DEFROST_ENABLED reads 关闭 for raw 1 and 开启 for raw 0.
        assertEquals("关闭", parsed[DeviceParameter.DEFROST_ENABLED])
        assertEquals("℉", parsed[DeviceParameter.TEMPERATURE_UNIT])
        val none = parser.toRaw(values())
        assertEquals(0.toByte(), none[1])
        assertEquals("开启", parser.parse(hex(none))[DeviceParameter.DEFROST_ENABLED])
    }

    @Test
    fun twoByteMinutesAreBigEndian() {
        val raw = parser.toRaw(values(DeviceParameter.DEFROST_CYCLE to 360, DeviceParameter.COMPRESSOR_MAX_RUN_TIME to 0x1234))
        // 360 is 0x0168, stored as 01 68 at bytes 15 and 16, high byte first; 0x1234 reads back as
        // 4660.
        assertEquals(listOf(0x01, 0x68), listOf(raw[15], raw[16]).map { it.toInt() and 0xFF })
        assertEquals(listOf(0x12, 0x34), listOf(raw[8], raw[9]).map { it.toInt() and 0xFF })
        assertEquals("360 分钟", parser.parse(hex(raw))[DeviceParameter.DEFROST_CYCLE])
        assertEquals("4660 分钟", parser.parse(hex(raw))[DeviceParameter.COMPRESSOR_MAX_RUN_TIME])
    }
}
