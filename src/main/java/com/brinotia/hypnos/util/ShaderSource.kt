/*
 * Holds OpenGL ES shader programs as Kotlin strings for a renderer to compile. Every vertex source
 * reads the attributes position and inputTextureCoordinate and writes the varying
 * textureCoordinate. Every fragment source reads that varying and the sampler sTexture, so any
 * vertex source here can be linked with any fragment source. The vertex variants differ only in
 * how they derive textureCoordinate: unchanged, with y flipped (0.2 becomes 0.8), or multiplied by
 * the textureMatrix uniform. The fragment variants copy the sampled colour, convert a YUV-packed
 * texel with a fixed matrix, sample an external OES texture, or recolour through a second lookup
 * texture named textureLUT.
 */
package com.brinotia.hypnos.util

/**
 * As an object, each string is built once, when the object is first initialised, and the same
 * instance is then shared by all readers.
 */
object ShaderSource {

    /**
     * Concatenates the pieces in order with no separator, so each piece must carry its own
     * trailing newline; for example, the pieces "void main() {\n" and "}\n" give "void main()
     * {\n}\n". An empty array gives an empty string.
     */
    private fun joinString(strings: Array<String>): String {
        val builder = StringBuilder()
        for (str in strings) {
            builder.append(str)
        }
        return builder.toString()
    }

    // shader 脚本
    var defaultVertexMatrixShader = joinString(
        arrayOf(
            "attribute vec4 position;\n",
            "attribute vec4 inputTextureCoordinate;\n",
            "uniform mat4 textureMatrix;\n",
            "varying vec2 textureCoordinate;\n",
            "void main() {\n",
            "    textureCoordinate = (textureMatrix * inputTextureCoordinate).xy;\n",
            "    gl_Position = position;\n",
            "}\n"
        )
    )


    /**
     * 默认的顶点着色器
     */
    var defaultMvpVertexShader = joinString(
        arrayOf(
            "attribute vec4 position;\n",
            "attribute vec4 inputTextureCoordinate;\n",
            "varying vec2 textureCoordinate;\n",
            "void main() {\n",
            "    textureCoordinate = vec2(inputTextureCoordinate.x, 1.0 - inputTextureCoordinate.y);\n",
            "    gl_Position = position;\n",
            "}\n"
        )
    )

    /**
     * Passes inputTextureCoordinate.xy through unchanged, so texture rows are read in the order
     * the texture stores them. Unlike defaultMvpVertexShader there is no y flip, and unlike
     * defaultVertexMatrixShader no textureMatrix uniform has to be set before drawing.
     */
    var defaultVertexShader = joinString(
        arrayOf(
            "attribute vec4 position;\n",
            "attribute vec4 inputTextureCoordinate;\n",
            "varying vec2 textureCoordinate;\n",
            "void main() {\n",
            "    textureCoordinate = inputTextureCoordinate.xy;\n",
            "    gl_Position = position;\n",
            "}\n"
        )
    )

    /**
     * 默认的片段着色器
     */
    var defaultYuvFragmentShader = joinString(
        arrayOf(
            "precision mediump float;\n",
            "varying highp vec2 textureCoordinate;\n",
            "uniform sampler2D sTexture;\n",
            "void main() {\n",
            "   const highp mat3 yuv2rgb = mat3(1.164,  1.164,  1.164,\n",
            "                                   0.000, -0.392,  2.017,\n",
            "                                   1.596, -0.813,  0.0);\n",
            "   highp float y = texture2D(sTexture, textureCoordinate).r - 0.0625;\n",
            "   highp float u = texture2D(sTexture, textureCoordinate).g - 0.5;\n",
            "   highp float v = texture2D(sTexture, textureCoordinate).b - 0.5;\n",
            "   gl_FragColor = vec4(yuv2rgb * vec3(y,u,v),1.0);\n",
            "}\n"
        )
    )

    /**
     * Copies the colour sampled from sTexture, which must be an ordinary 2D texture. Alpha comes
     * from the texture as well, whereas the YUV variant above always writes an alpha of 1.0.
     */
    var defaultFragmentShader = joinString(
        arrayOf(
            "precision mediump float;\n",
            "varying highp vec2 textureCoordinate;\n",
            "uniform sampler2D sTexture;\n",
            "void main() {\n",
            "   gl_FragColor = texture2D(sTexture, textureCoordinate); \n",
            "}\n"
        )
    )


    /**
     * Used for textures bound to the GL_TEXTURE_EXTERNAL_OES target. The #extension directive has
     * to come before any non-preprocessor line, including the precision statement, or the compiler
     * rejects the samplerExternalOES type. It pairs with the vertex sources above because it reads
     * the same textureCoordinate varying.
     */
    var oesFragmentShader = joinString(
        arrayOf(
            "#extension GL_OES_EGL_image_external : require\n",
            "precision mediump float;\n",
            "varying mediump vec2 textureCoordinate;\n",
            "uniform samplerExternalOES sTexture;\n",
            "void main() {\n",
            "   gl_FragColor = texture2D(sTexture, textureCoordinate);\n",
            "}\n"
        )
    )


    /**
     * LUT 滤镜片段着色器
     */

    val filterFragmentShader = "precision highp float;                                                                      \n" +
            "varying vec2 textureCoordinate;                                                                   \n" +
            "uniform sampler2D sTexture;                                                                 \n" +
            "uniform sampler2D textureLUT;                                                              \n" +
            "void main (void)                                                                            \n" +
            "{                                                                                           \n" +
            " vec4 textureColor = texture2D(sTexture, textureCoordinate);                                      \n" +
            "     float yColor = textureColor.b * 63.0;                                                  \n" +
            "     vec2 quad1;                                                                            \n" +
            "     quad1.y = floor(floor(yColor) / 8.0);                                                  \n" +
            "     quad1.x = floor(yColor) - (quad1.y * 8.0);                                             \n" +
            "     vec2 quad2;                                                                            \n" +
            "     quad2.y = floor(ceil(yColor) / 8.0);                                                   \n" +
            "     quad2.x = ceil(yColor) - (quad2.y * 8.0);                                              \n" +
            "     vec2 texPos1;                                                                          \n" +
            "     texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);    \n" +
            "     texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);    \n" +
            "     vec2 texPos2;                                                                          \n" +
            "     texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);    \n" +
            "     texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);    \n" +
            "     vec4 newColor1;                                                                        \n" +
            "     vec4 newColor2;                                                                        \n" +
            "     newColor1 = texture2D(textureLUT, texPos1);                                           \n" +
            "     newColor2 = texture2D(textureLUT, texPos2);                                           \n" +
            "     vec4 newColor = mix(newColor1, newColor2, fract(yColor));                              \n" +
            "     gl_FragColor = vec4(newColor.rgb, textureColor.w);                                     \n" +
            "}"


}
