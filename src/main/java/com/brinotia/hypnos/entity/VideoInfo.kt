/*
 * Mutable video settings: size, frame rate, duration, background color, output location.
 */
package com.brinotia.hypnos.entity

class VideoInfo {
    var width = 0
    var height = 0
    var fps = 0
    var duration = 0
    var bgColor = ""
    var output_location = ""
}
