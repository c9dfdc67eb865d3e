/*
 * Converts between a 40-byte device parameter block and DeviceParameter values, in both
 * directions. toRaw checks that every parameter is present, then writes each one at a fixed offset
 * using one of four encodings: a bit in byte 1, a sign-magnitude temperature byte, a big-endian
 * 16-bit minute count, or a plain unsigned byte. parse reads the same offsets back from an
 * 80-character hex string and turns each number into a display string. The per-device-type presets
 * build a full map from five varying values plus shared defaults and pass it to toRaw. Bytes that
 * no parameter maps to stay zero.
 */
package com.syrafen.kailiota.util

import com.syrafen.kailiota.model.DeviceParameter
import com.syrafen.kailiota.model.DeviceType

/**
 * 40字节原始参数 ↔ Map<参数名, 显示值> 双向转换。
 */
class ParameterParser {
    /**
     * Returns a fixed temperature for each device type; the when has no else, so adding a
     * DeviceType forces a new branch here. These values are separate from the presets below, e.g.
     * FREEZER returns -22 while freezerToRaw uses a minimum of -23.
     */
    fun getBatchSetTemp(type: DeviceType): Int = when (type) {
        DeviceType.COLD_STORAGE -> -2
        DeviceType.OPEN_DISPLAY -> 2
        DeviceType.FREEZER -> -22
        DeviceType.LARGE_UNIT_FREEZER -> -25
        DeviceType.MILK_TEA_MACHINE -> 0
    }

    /**
     * Each preset passes min temperature, max temperature, defrost exit temperature, defrost cycle
     * in hours and drip time in minutes; every other parameter comes from the shared defaults in
     * presetToRaw.
     */
    fun coldStorageToRaw(): ByteArray = presetToRaw(-2, 8, 12, 6, 5)

    fun openDisplayToRaw(): ByteArray = presetToRaw(2, 8, 8, 4, 2)

    fun freezerToRaw(): ByteArray = presetToRaw(-23, -15, 12, 4, 5)

    fun largeUnitFreezerToRaw(): ByteArray = presetToRaw(-25, -18, 12, 4, 5)

    fun milkTeaMachineToRaw(): ByteArray = presetToRaw(0, 8, 12, 4, 5)

    /**
     * Supplies every parameter so that toRaw's completeness check passes; the cycle arrives in
     * hours and is stored in minutes, e.g. 6 hours becomes 360, written as the bytes 0x01 0x68.
     */
    private fun presetToRaw(
        minTemperature: Int,
        maxTemperature: Int,
        defrostExitTemperature: Int,
        defrostCycleHours: Int,
        defrostDripMinutes: Int,
    ): ByteArray = toRaw(
        mapOf(
            DeviceParameter.DEFROST_CYCLE_TYPE to 1,
            DeviceParameter.DEFROST_ENABLED to 0,
            DeviceParameter.TEMPERATURE_UNIT to 0,
            DeviceParameter.CABINET_TEMPERATURE_MIN to minTemperature,
            DeviceParameter.CABINET_TEMPERATURE_MAX to maxTemperature,
            DeviceParameter.CABINET_START_DIFFERENTIAL to 3,
            DeviceParameter.CABINET_STOP_DIFFERENTIAL to 0,
            DeviceParameter.PROBE_FAILURE_ON_TIME to 5,
            DeviceParameter.PROBE_FAILURE_OFF_TIME to 15,
            DeviceParameter.COMPRESSOR_MAX_RUN_TIME to 180,
            DeviceParameter.COMPRESSOR_STOP_PROTECTION_TIME to 5,
            DeviceParameter.REFRIGERATION_PROBE_OFFSET to 0,
            DeviceParameter.DEFROST_PROBE_OFFSET to 0,
            DeviceParameter.DEFROST_LOAD_TYPE to 0,
            DeviceParameter.DEFROST_EXIT_TEMPERATURE to defrostExitTemperature,
            DeviceParameter.DEFROST_CYCLE to defrostCycleHours * 60,
            DeviceParameter.DEFROST_DRIP_TIME to defrostDripMinutes,
            DeviceParameter.DEFROST_MAX_DURATION to 60,
            DeviceParameter.DEFROST_PRE_STOP_DURATION to 3,
            DeviceParameter.DEFROST_ABNORMAL_CYCLE to 240,
            DeviceParameter.DEFROST_CABINET_DISPLAY_DELAY to 50,
            DeviceParameter.DEFROST_TEMPERATURE_DISPLAY to 0,
            DeviceParameter.EVAPORATOR_FAN_MODE to 1,
            DeviceParameter.EVAPORATOR_FAN_POST_DEFROST_RUN_TIME to 5,
            DeviceParameter.ADMIN_PASSWORD to 55,
            DeviceParameter.ANTI_CONDENSATION_TYPE to 0,
            DeviceParameter.ANTI_CONDENSATION_ON_TIME to 7,
            DeviceParameter.ANTI_CONDENSATION_OFF_TIME to 7
        )
    )

    /**
     * 将参数 Map 转换为40字节原始数据。
     * @param parameters 原始参数值（数字格式，如 -2、1、0 等）
     * @return 40字节原始数据
     */
    fun toRaw(parameters: Map<DeviceParameter, Int>): ByteArray {
        // The map can only hold DeviceParameter keys, so this check just rejects a map that lacks
        // an entry; a partial map would otherwise leave those bytes silently zero.
        require(parameters.keys.containsAll(DeviceParameter.entries)) { "必须提供完整的设备参数" }
        // Starts all zero, which rawFlag relies on because it only ORs bits in, and which leaves
        // unmapped bytes such as 0, 24 and 30 to 36 at zero.
        val raw = ByteArray(40)
        parameters.forEach { (param, value) ->
            when (param) {
                // The three flags share byte 1 as bits 0, 2 and 3; for example cycle type 1 with
                // the other two at 0 gives byte 1 = 0x01.
                DeviceParameter.DEFROST_CYCLE_TYPE -> raw.rawFlag(0, value)
                DeviceParameter.DEFROST_ENABLED -> raw.rawFlag(2, value)
                DeviceParameter.TEMPERATURE_UNIT -> raw.rawFlag(3, value)
                DeviceParameter.CABINET_TEMPERATURE_MIN -> raw.rawTemperature(2, value)
                DeviceParameter.CABINET_TEMPERATURE_MAX -> raw.rawTemperature(3, value)
                DeviceParameter.CABINET_START_DIFFERENTIAL -> raw.rawTemperature(4, value)
                DeviceParameter.CABINET_STOP_DIFFERENTIAL -> raw.rawTemperature(5, value)
                DeviceParameter.PROBE_FAILURE_ON_TIME -> raw.rawUnsignedByte(6, value)
                DeviceParameter.PROBE_FAILURE_OFF_TIME -> raw.rawUnsignedByte(7, value)
                // Minute values take two bytes, so offsets 8, 15 and 20 also occupy 9, 16 and 21;
                // 180 minutes becomes 0x00 0xB4.
                DeviceParameter.COMPRESSOR_MAX_RUN_TIME -> raw.rawMinutes(8, value)
                DeviceParameter.COMPRESSOR_STOP_PROTECTION_TIME -> raw.rawUnsignedByte(10, value)
                DeviceParameter.REFRIGERATION_PROBE_OFFSET -> raw.rawTemperature(11, value)
                DeviceParameter.DEFROST_PROBE_OFFSET -> raw.rawTemperature(12, value)
                DeviceParameter.DEFROST_LOAD_TYPE -> raw.rawUnsignedByte(13, value)
                DeviceParameter.DEFROST_EXIT_TEMPERATURE -> raw.rawTemperature(14, value)
                DeviceParameter.DEFROST_CYCLE -> raw.rawMinutes(15, value)
                DeviceParameter.DEFROST_DRIP_TIME -> raw.rawUnsignedByte(17, value)
                DeviceParameter.DEFROST_MAX_DURATION -> raw.rawUnsignedByte(18, value)
                DeviceParameter.DEFROST_PRE_STOP_DURATION -> raw.rawUnsignedByte(19, value)
                DeviceParameter.DEFROST_ABNORMAL_CYCLE -> raw.rawMinutes(20, value)
                DeviceParameter.DEFROST_CABINET_DISPLAY_DELAY -> raw.rawUnsignedByte(22, value)
                DeviceParameter.DEFROST_TEMPERATURE_DISPLAY -> raw.rawUnsignedByte(23, value)
                DeviceParameter.EVAPORATOR_FAN_MODE -> raw.rawUnsignedByte(25, value)
                DeviceParameter.EVAPORATOR_FAN_POST_DEFROST_RUN_TIME -> raw.rawUnsignedByte(26, value)
                DeviceParameter.ADMIN_PASSWORD -> raw.rawUnsignedByte(29, value)
                DeviceParameter.ANTI_CONDENSATION_TYPE -> raw.rawUnsignedByte(37, value)
                DeviceParameter.ANTI_CONDENSATION_ON_TIME -> raw.rawUnsignedByte(38, value)
                DeviceParameter.ANTI_CONDENSATION_OFF_TIME -> raw.rawUnsignedByte(39, value)
            }
        }
        return raw
    }

    /**
     * Stores a value in 0..255 as one byte; values above 127 become negative Kotlin Bytes but keep
     * the same bit pattern, which parse reads back as 0..255.
     */
    private fun ByteArray.rawUnsignedByte(index: Int, value: Int) {
        require(value in 0..0xFF) { "Byte $index 的值必须在 0..255 范围内" }
        this[index] = value.toByte()
    }

    /**
     * Sign-magnitude: bit 7 is the sign and the low 7 bits the magnitude, so -2 becomes 0x82 and 5
     * stays 0x05; -128 is rejected because its magnitude needs 8 bits.
     */
    private fun ByteArray.rawTemperature(index: Int, value: Int) {
        require(value in (-0x7F)..0x7F) { "Byte $index 的温度必须在 -127..127 范围内" }
        this[index] = (if (value < 0) 0x80 or (-value) else value).toByte()
    }

    /**
     * Big-endian: the high byte goes first, so 360 becomes 0x01 at index and 0x68 at index + 1.
     */
    private fun ByteArray.rawMinutes(index: Int, value: Int) {
        require(value in 0..0xFFFF) { "Byte $index 的时间必须在 0..65535 分钟范围内" }
        this[index] = (value ushr 8).toByte()
        this[index + 1] = value.toByte()
    }

    /**
     * Always targets byte 1 and only sets bits, so writing 0 cannot clear a bit that is already
     * set; it relies on the array starting at zero.
     */
    private fun ByteArray.rawFlag(bit: Int, value: Int) {
        require(value in 0..1) { "B$bit 的值必须为 0 或 1" }
        this[1] = (this[1].toInt() or (value shl bit)).toByte()
    }

    /**
     * 解析40字节原始数据，将每个字节映射到预定义的参数。
     * @param hex 十六进制字符串（80个字符，即40字节）
     * @return 按偏移量排序的参数名称到显示值的映射
     */
    fun parse(hex: String): Map<DeviceParameter, String> {
        // Whitespace is removed first, so hex grouped with spaces or line breaks is accepted as
        // long as 80 hex digits remain.
        val normalizedHex = hex.filterNot { it.isWhitespace() }
        require(normalizedHex.length == 80) { "参数消息内容必须为 40 字节（80 个十六进制字符）" }
        // Checking every character here means the toInt(16) below cannot fail on bad input.
        require(normalizedHex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) { "参数消息内容包含非十六进制字符" }

        // Each byte is read from two hex characters as 0..255, so sign handling is needed only in
        // parseTemperature.
        val bytes = IntArray(40) { index ->
            val start = index * 2
            normalizedHex.substring(start, start + 2).toInt(16)
        }

        // A linked map keeps insertion order and mapValues keeps it too, so the result lists
        // parameters by byte offset, with the three flags first.
        return linkedMapOf<DeviceParameter, Int>(
            DeviceParameter.DEFROST_CYCLE_TYPE to bytes.parseFlag(0),
            DeviceParameter.DEFROST_ENABLED to bytes.parseFlag(2),
            DeviceParameter.TEMPERATURE_UNIT to bytes.parseFlag(3),
            DeviceParameter.CABINET_TEMPERATURE_MIN to bytes.parseTemperature(2),
            DeviceParameter.CABINET_TEMPERATURE_MAX to bytes.parseTemperature(3),
            DeviceParameter.CABINET_START_DIFFERENTIAL to bytes.parseTemperature(4),
            DeviceParameter.CABINET_STOP_DIFFERENTIAL to bytes.parseTemperature(5),
            DeviceParameter.PROBE_FAILURE_ON_TIME to bytes[6],
            DeviceParameter.PROBE_FAILURE_OFF_TIME to bytes[7],
            DeviceParameter.COMPRESSOR_MAX_RUN_TIME to bytes.parseMinutes(8),
            DeviceParameter.COMPRESSOR_STOP_PROTECTION_TIME to bytes[10],
            DeviceParameter.REFRIGERATION_PROBE_OFFSET to bytes.parseTemperature(11),
            DeviceParameter.DEFROST_PROBE_OFFSET to bytes.parseTemperature(12),
            DeviceParameter.DEFROST_LOAD_TYPE to bytes[13],
            DeviceParameter.DEFROST_EXIT_TEMPERATURE to bytes.parseTemperature(14),
            DeviceParameter.DEFROST_CYCLE to bytes.parseMinutes(15),
            DeviceParameter.DEFROST_DRIP_TIME to bytes[17],
            DeviceParameter.DEFROST_MAX_DURATION to bytes[18],
            DeviceParameter.DEFROST_PRE_STOP_DURATION to bytes[19],
            DeviceParameter.DEFROST_ABNORMAL_CYCLE to bytes.parseMinutes(20),
            DeviceParameter.DEFROST_CABINET_DISPLAY_DELAY to bytes[22],
            DeviceParameter.DEFROST_TEMPERATURE_DISPLAY to bytes[23],
            DeviceParameter.EVAPORATOR_FAN_MODE to bytes[25],
            DeviceParameter.EVAPORATOR_FAN_POST_DEFROST_RUN_TIME to bytes[26],
            DeviceParameter.ADMIN_PASSWORD to bytes[29],
            DeviceParameter.ANTI_CONDENSATION_TYPE to bytes[37],
            DeviceParameter.ANTI_CONDENSATION_ON_TIME to bytes[38],
            DeviceParameter.ANTI_CONDENSATION_OFF_TIME to bytes[39]
        ).mapValues { (param, value) ->
            when (param) {
                // Codes outside the listed ones fall back to the bare number, so unexpected device
                // values are still shown.
                DeviceParameter.DEFROST_CYCLE_TYPE -> when (value) {
                    0 -> "压机累计时间"
                    1 -> "自然运行时间"
                    else -> value.toString()
                }
                // Here 0 is shown as 开启 and 1 as 关闭.
                DeviceParameter.DEFROST_ENABLED -> when (value) {
                    0 -> "开启"
                    1 -> "关闭"
                    else -> value.toString()
                }
                DeviceParameter.TEMPERATURE_UNIT -> when (value) {
                    0 -> "℃"
                    1 -> "℉"
                    else -> value.toString()
                }
                // Temperatures always get the ℃ suffix; the TEMPERATURE_UNIT flag is not consulted
                // here.
                DeviceParameter.CABINET_TEMPERATURE_MIN,
                DeviceParameter.CABINET_TEMPERATURE_MAX,
                DeviceParameter.CABINET_START_DIFFERENTIAL,
                DeviceParameter.CABINET_STOP_DIFFERENTIAL,
                DeviceParameter.REFRIGERATION_PROBE_OFFSET,
                DeviceParameter.DEFROST_PROBE_OFFSET,
                DeviceParameter.DEFROST_EXIT_TEMPERATURE -> "${value}℃"
                // Plain bytes and 16-bit minute values are shown the same way, e.g. a defrost
                // cycle stored as 0x01 0x68 shows as "360 分钟".
                DeviceParameter.PROBE_FAILURE_ON_TIME,
                DeviceParameter.PROBE_FAILURE_OFF_TIME,
                DeviceParameter.COMPRESSOR_MAX_RUN_TIME,
                DeviceParameter.COMPRESSOR_STOP_PROTECTION_TIME,
                DeviceParameter.DEFROST_CYCLE,
                DeviceParameter.DEFROST_DRIP_TIME,
                DeviceParameter.DEFROST_MAX_DURATION,
                DeviceParameter.DEFROST_PRE_STOP_DURATION,
                DeviceParameter.DEFROST_ABNORMAL_CYCLE,
                DeviceParameter.DEFROST_CABINET_DISPLAY_DELAY,
                DeviceParameter.EVAPORATOR_FAN_POST_DEFROST_RUN_TIME,
                DeviceParameter.ANTI_CONDENSATION_ON_TIME,
                DeviceParameter.ANTI_CONDENSATION_OFF_TIME -> "$value 分钟"
                DeviceParameter.DEFROST_LOAD_TYPE -> when (value) {
                    0 -> "电热化霜(加热丝)"
                    1 -> "热气化霜(电磁阀)"
                    2 -> "自然化霜(风机)"
                    else -> value.toString()
                }
                DeviceParameter.DEFROST_TEMPERATURE_DISPLAY -> when (value) {
                    0 -> "启动时柜温"
                    1 -> "显示dEF"
                    2 -> "显示实时温度"
                    else -> value.toString()
                }
                DeviceParameter.EVAPORATOR_FAN_MODE -> when (value) {
                    0 -> "压缩机同步(开门除外)"
                    1 -> "持续工作(开门除外)"
                    else -> value.toString()
                }
                // Shown as the plain decimal byte, 0..255.
                DeviceParameter.ADMIN_PASSWORD -> value.toString()
                DeviceParameter.ANTI_CONDENSATION_TYPE -> when (value) {
                    0 -> "压缩机同步"
                    1 -> "一直关闭"
                    2 -> "开关模式"
                    3 -> "一直开启"
                    else -> value.toString()
                }
            }
        }
    }

    /**
     * Reverses rawTemperature: 0x82 gives -2, and 0x80 gives 0, so a negative zero collapses to 0.
     */
    private fun IntArray.parseTemperature(index: Int): Int {
        val value = this[index]
        return if (value and 0x80 != 0) -(value and 0x7F) else value
    }

    /**
     * High byte first, matching rawMinutes: 0x00 0xB4 gives 180.
     */
    private fun IntArray.parseMinutes(index: Int): Int = (this[index] shl 8) or this[index + 1]

    /**
     * Reads one bit of byte 1 as 0 or 1, mirroring rawFlag.
     */
    private fun IntArray.parseFlag(bit: Int): Int = (this[1] shr bit) and 0x01
}
