/*
 * Describes one effect action as plain mutable properties with no logic of its own. Each nested
 * config class groups the parameters of one effect kind along with its own start and end times.
 * The outer class holds one nullable reference per kind, and each stays null until a caller
 * assigns it. Most effect values, numbers included, are stored as Strings, so whatever reads them
 * must parse them.
 */
package com.brinotia.hypnos.entity

/**
 * Every property has a default, so an instance can be created empty and filled field by field, for
 * example by a deserializer or by assignment.
 */
class EffectAction {
    /**
     * 基础配置
     */
    open class Config {
        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1
    }

    /**
     * Kept as three raw strings. The outer transition stays null unless one is assigned.
     */
    class Transition {
        var type: String = ""
        var value: String = ""
        var next: String = ""
    }


    /**
     * This and the other nested config classes declare startTime and endTime themselves rather
     * than extending Config, so changing Config's defaults does not change theirs.
     */
    class ColorfilterConfig {
        var colorLut = ""

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1
    }


    class OpacityConfig {

        /**
         * Alpha is a String here, while the outer startAlpha and endAlpha are Floats defaulting to
         * -1f, so the same quantity has two representations.
         */
        var startAlpha = ""
        var endAlpha = ""

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1
    }

    class RotateConfig {

        var startAngle = ""
        var endAngle = ""
        /**
         * Stored unparsed beside the two angles; its format is left to the code that reads it.
         */
        var rotateAxis = ""

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1
    }

    class ScaleConfig {
        var startScale: String = ""
        var endScale: String = ""

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1
    }


    class DarkcornerConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        var range = ""

    }

    class ReflectConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1
    }

    class InverseColorConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1
    }

    class ShadowConfig {

        var offset: String = ""
        var alpha: String = ""

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        var color: String = ""

    }

    class HollowConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        /**
         * Like fillcolor below, it is kept as a String and never validated here.
         */
        var thinSize: String = ""//空心厚度

        var fillcolor: String = ""//填充色

    }

    class MirrorConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        var type: String = ""
    }


    class RippleConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        var center: String = ""
        var resolution: String = ""
    }


    class ColorchangeConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        var type: String = ""
        var color0: String = ""
        var color1: String = ""
    }


    class ColorprocessConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        /**
         * Saturation, hue and intensity come in start/end pairs, while alpha is a single value for
         * the whole span.
         */
        var startSaturation: String = ""
        var endSaturation: String = ""
        var startHue: String = ""
        var endHue: String = ""
        var startIntensity: String = ""
        var endIntensity: String = ""
        var alpha: String = ""
    }


    class ResizeConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        var type: String = ""
        var resolution: String = ""
    }


    class BlurConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        var startStrength: String = ""
        var endStrength: String = ""
        var alpha: String = ""
    }


    class PolygonConfig {

        /**
         *开始时间
         */
        var startTime: Int = -1

        /**
         *结束时间
         */
        var endTime: Int = -1

        var type: String = ""
        var startPos: String = ""
        var endPos: String = ""
    }


    /**
     * The outer times default to 0, unlike seekTime and every nested config, which default to -1,
     * so a test for -1 cannot tell whether these were set.
     */
    var startTime: Int = 0
    var endTime: Int = 0
    var type: String = ""

    var transition: Transition? = null

    //特效参数

    var seekTime: Int = -1
    /**
     * PolygonConfig has fields with the same names, so a reader must check which object actually
     * holds the values.
     */
    var startPos: String = ""
    var endPos: String = ""
    var alignPoint: String = ""
    /**
     * Float sentinels of -1f, the same as the alpha and angle fields below. A real scale of -1
     * would therefore look like an unset one.
     */
    var startScale: Float = -1f
    var endScale: Float = -1f
    var resizeMode: String = ""
    //------变换
    var startAlpha: Float = -1f
    var endAlpha: Float = -1f
    var startAngle: Float = -1f
    var endAngle: Float = -1f

    /**
     * Each instance gets its own new list, so adding to one action's subactions leaves other
     * actions unchanged.
     */
    var subactions: MutableList<String> = mutableListOf()

    var movespeed: String = ""
    var timePosList: String = ""
    //视频剪裁
    var resizeConfig: ResizeConfig? = null

    /**
     * Like every config reference below it, this defaults to null, so callers need a null check or
     * a safe call before reading its fields.
     */
    var mirrorConfig: MirrorConfig? = null

    var polygonConfig: PolygonConfig? = null

    var blurConfig: BlurConfig? = null

    var colorprocessConfig: ColorprocessConfig? = null

    var colorchangeConfig: ColorchangeConfig? = null

    var rippleConfig: RippleConfig? = null

    var hollowConfig: HollowConfig? = null

    var shadowConfig: ShadowConfig? = null

    var inverseColorConfig: InverseColorConfig? = null

    var reflectConfig: ReflectConfig? = null

    var darkcornerConfig: DarkcornerConfig? = null

    var scaleConfig: ScaleConfig? = null

    var rotateConfig: RotateConfig? = null

    var opacityConfig: OpacityConfig? = null

    /**
     * The last of the per-effect configs. An action can carry several non-null configs at once,
     * because nothing here ties them to type.
     */
    var colorfilterConfig: ColorfilterConfig? = null


}
