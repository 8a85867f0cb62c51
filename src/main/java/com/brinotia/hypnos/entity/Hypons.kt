package com.brinotia.hypnos.entity

/**
 * Mutable data class holding code, message and HyponsResponse; equality compares all three.
 */
data class Hypons (var code:Int, var message:String, var data:HyponsResponse)
