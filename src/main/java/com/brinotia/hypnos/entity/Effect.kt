/*
 * Holds the settings of one effect, with every field preset so an object missing values keeps
 * defaults.
 */
package com.brinotia.hypnos.entity

class Effect {

    var type: String = ""

    var name: String = ""

    var color: String = ""

    var align: String = ""

    var duration : Int = 0

    var startts  : Int = 0

    var width    : Int = 0

    var height   : Int = 0

    var fontsize : Int = 0

    var imagewide: Int = 0

    var actions : List<EffectAction> = ArrayList()

    var value : String = ""

    var fonttype : String = ""

    var alpha : String = ""

    /**
     * Crop and play speed start at 1.0, loops at 1, and asbgmusic and interval at -1.
     */
    var cropX : Float = 1.0f

    var cropY : Float = 1.0f

    var playspeed : Float = 1.0f

    var loops : Int = 1

    var mask: String = ""

    var asbgmusic: Int = -1

    var interval: Int = -1

    var masktype : String = ""

    var sourceType: String = ""

    var allowType: List<String> = ArrayList()
}
