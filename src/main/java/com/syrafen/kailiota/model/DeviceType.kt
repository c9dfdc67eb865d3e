package com.syrafen.kailiota.model

/**
 * The kinds of controlled equipment; each has a batch set temperature and a parameter preset in
 * ParameterParser.
 */
enum class DeviceType {
    /**
     * Declaration order is DeviceTypeSelector's row order, top to bottom.
     */
    COLD_STORAGE,
    OPEN_DISPLAY,
    FREEZER,
    LARGE_UNIT_FREEZER,
    MILK_TEA_MACHINE
}
