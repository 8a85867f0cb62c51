package com.brinotia.hypnos.util

/**
 * A pair of values, e.g. the start and end boxes of an element.
 */
data class Tuple2<out A, out B>(val first: A, val second: B)
