package com.brinotia.hypnos.entity

import com.brinotia.hypnos.util.FilterType

/**
 * Read-only record of filter names, integer icon, filterLut and FilterType.
 */
class FilterInfo(val name:String, val icon : Int, val filterName: String, val filterLut : String, val type: FilterType) {
}
