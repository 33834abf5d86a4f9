/*
 * Draws a bitmap as a textured quad covering the whole GL viewport, through the shader program
 * built by AbstractGLView. setupGL uploads the bitmap as a texture and looks up the shader's
 * attribute and uniform locations. draw then feeds the fixed quad and texture-coordinate buffers
 * and renders them as a four-vertex triangle strip. After the first draw the bitmap is recycled.
 */
package com.dorsazo.ui.graph.gl

import android.graphics.Bitmap
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GLBitmap(
        override var mProgram: Int?,
        override var vertexShader:Int?,
        override var fragmentShader:Int?,
        private val bitmap: Bitmap?):AbstractGLView(mProgram, vertexShader, fragmentShader) {
    private var aPositionLocation : Int = 0
    private var aTextureCoordinateLocation: Int = 0
    private var vTextureLocation : Int = 0
    /**
     * Holds the texture handle returned by GLESUtils.loadTexture; it starts as NO_TEXTURE.
     */
    private var mTextureId : Int = NO_TEXTURE


    override val vertexShaderCode: String = """attribute vec4 aPosition;
attribute vec4 aTextureCoordinate;
varying vec2 textureCoordinate;
void main(){
    gl_Position = aPosition;
    textureCoordinate = aTextureCoordinate.xy;
}"""
    override val fragmentShaderCode: String = """precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D vTexture;
void main(){
    gl_FragColor = texture2D(vTexture, textureCoordinate);
}"""

    //region Vertex
    private val glVertexArray = floatArrayOf(-1.0f, -1.0f,  // bottom left
            1.0f, -1.0f,   // bottom right
            -1.0f, 1.0f,   // top left
            1.0f, 1.0f
    ) // top right
    /**
     * Direct buffer in native byte order, 4 bytes per float, so GL can read the vertex data from
     * native memory.
     */
    private var glVertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(4 * glVertexArray.size)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    //endregion

    //region Texture
    private val glTextureArray = floatArrayOf(0.0f, 1.0f,  // bottom left
            1.0f, 1.0f,  // bottom right
            0.0f, 0.0f,  // top left
            1.0f, 0.0f
    ) // top right
    private var glTextureBuffer: FloatBuffer = ByteBuffer.allocateDirect(4 * glTextureArray.size)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
    //endregion

    init {
        // put advances the buffer position, so each buffer is rewound before GL reads it.
        glVertexBuffer.put(glVertexArray).position(0)
        glTextureBuffer.put(glTextureArray).position(0)
    }

    override fun setupGL():AbstractGLView {
        super.setupGL()
        bitmap?.also {
            // Passes the bitmap's recycled state to GLESUtils.loadTexture; a setupGL after the
            // first draw sees it as recycled.
            mTextureId = GLESUtils.loadTexture(it, mTextureId, it.isRecycled)
        }
        // The locations are only valid after super.setupGL has linked the program.
        aPositionLocation = GLES20.glGetAttribLocation(mProgram?: throw NullPointerException(), "aPosition")
        aTextureCoordinateLocation = GLES20.glGetAttribLocation(mProgram?: throw NullPointerException(), "aTextureCoordinate")
        vTextureLocation = GLES20.glGetUniformLocation(mProgram?: throw NullPointerException(), "vTexture")
        return this;
    }

    override fun draw(){
        // Use the program object
        GLES20.glUseProgram(mProgram?: throw NullPointerException())
        // The position is reset on every draw because glVertexAttribPointer reads from the
        // buffer's current position.
        glVertexBuffer.position(0)
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, glVertexBuffer)
        GLES20.glEnableVertexAttribArray(aPositionLocation)
        glTextureBuffer.position(0)
        GLES20.glVertexAttribPointer(aTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, glTextureBuffer)
        GLES20.glEnableVertexAttribArray(aTextureCoordinateLocation)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)  //fixed to texture unit 1
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // The sampler uniform must name the same unit that was activated above; changing one
        // without the other samples the wrong texture.
        GLES20.glUniform1i(vTextureLocation, 1)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPositionLocation)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateLocation)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Recycling frees the bitmap's pixel memory once it has been drawn.
        bitmap?.also {
            if(!it.isRecycled){
                it.recycle()
            }
        }
    }

    companion object {
        const val NO_TEXTURE = -1
        const val TAG = "GLBitmap"
    }
}
