/*
 * Lists the named filter presets, with NORMAL as the first constant.
 */
package com.brinotia.hypnos.util

enum class FilterType {
    NORMAL,
    MANY_COLORS,
    BLACK_WHITE,
    NOON_AFTER,
    PUNK,
    INDUSTRY,
    ONLY_BEAUTY,
    TINY_PINK,
    SUMMER_DAY,
    CYANLEMON,
    PROUDSUNNY,
    COLD_FROST
}
