package com.brinotia.hypnos.view

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.util.AttributeSet
import android.widget.FrameLayout
import com.brinotia.hypnos.util.FilterType
import com.brinotia.hypnos.util.ShaderSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * 图片滤镜预览
 *
 * Draws the picture with OpenGL ES 2 in a GLSurfaceView that fills this layout; the stickers the
 * editor adds are children drawn above it. A filter samples its lookup bitmap (512x512, 8x8 tiles)
 * as textureLUT; FilterType.NORMAL, or no lookup, draws the picture as it is. Only the renderer
 * touches GL, on the GL thread, and only when a new picture or filter asks for a frame.
 */
class MediaGLSurfaceView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val mSurfaceView = GLSurfaceView(context)
    private val mLock = Any()
    private var mBitmap: Bitmap? = null
    private var mLookup: Bitmap? = null
    private var mFilterType = FilterType.NORMAL
    private var mBitmapChanged = false
    private var mLookupChanged = false

    init {
        mSurfaceView.setEGLContextClientVersion(2)
        mSurfaceView.setRenderer(FilterRenderer())
        mSurfaceView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        addView(mSurfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Shows a new picture with the current filter. The renderer copies it under the lock, so the
     * caller may recycle the picture it showed before once this returns.
     */
    fun setImage(bitmap: Bitmap) {
        synchronized(mLock) {
            mBitmap = bitmap
            mBitmapChanged = true
        }
        mSurfaceView.requestRender()
    }

    /**
     * Applies a lookup filter; a null lookup or FilterType.NORMAL shows the plain picture.
     */
    fun setFilter(lookup: Bitmap?, type: FilterType) {
        synchronized(mLock) {
            mLookup = lookup
            mFilterType = type
            mLookupChanged = true
        }
        mSurfaceView.requestRender()
    }

    /**
     * The picture last given to setImage.
     */
    fun getImage(): Bitmap? {
        return mBitmap
    }

    /**
     * The lookup bitmap last given to setFilter.
     */
    fun getLookup(): Bitmap? {
        return mLookup
    }

    fun getFilterType(): FilterType {
        return mFilterType
    }

    private inner class FilterRenderer : GLSurfaceView.Renderer {
        private var mProgram = 0
        private var mFilterProgram = 0
        private val mTextures = IntArray(2)
        // A full-screen strip: top left of the picture (texture 0,0) at the top left of the view.
        private val mVertexBuffer = createBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
        private val mTextureBuffer = createBuffer(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f))

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            mProgram = createProgram(ShaderSource.defaultVertexShader, ShaderSource.defaultFragmentShader)
            mFilterProgram = createProgram(ShaderSource.defaultVertexShader, ShaderSource.filterFragmentShader)
            GLES20.glGenTextures(2, mTextures, 0)
            // A new context has empty textures, so both are loaded again.
            synchronized(mLock) {
                mBitmapChanged = true
                mLookupChanged = true
            }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            val filter = synchronized(mLock) {
                if (mBitmapChanged && mBitmap != null) {
                    loadTexture(mTextures[0], mBitmap!!)
                }
                mBitmapChanged = false
                if (mLookupChanged && mLookup != null) {
                    loadTexture(mTextures[1], mLookup!!)
                }
                mLookupChanged = false
                if (mBitmap == null) {
                    return
                }
                mFilterType != FilterType.NORMAL && mLookup != null
            }
            val program = if (filter) mFilterProgram else mProgram
            GLES20.glUseProgram(program)
            val position = GLES20.glGetAttribLocation(program, "position")
            GLES20.glEnableVertexAttribArray(position)
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
            val coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
            GLES20.glEnableVertexAttribArray(coordinate)
            GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0])
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0)
            if (filter) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1])
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "textureLUT"), 1)
            }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(position)
            GLES20.glDisableVertexAttribArray(coordinate)
        }

        private fun loadTexture(texture: Int, bitmap: Bitmap) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        }

        private fun createProgram(vertexSource: String, fragmentSource: String): Int {
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, createShader(GLES20.GL_VERTEX_SHADER, vertexSource))
            GLES20.glAttachShader(program, createShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
            GLES20.glLinkProgram(program)
            return program
        }

        private fun createShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            return shader
        }

        private fun createBuffer(values: FloatArray): FloatBuffer {
            val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            buffer.put(values).position(0)
            return buffer
        }
    }
}
