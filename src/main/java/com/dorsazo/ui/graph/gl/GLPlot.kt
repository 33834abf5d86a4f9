/*
 * Copies a polyline of 2D vertices and per-vertex RGBA colors into direct float buffers once, at
 * construction, then renders it with a pass-through shader pair. mProgram must hold a linked
 * program before draw runs. Each draw binds the program, points both attributes at the buffers,
 * turns on alpha blending, issues one line strip, then disables the attribute arrays.
 */
package com.dorsazo.ui.graph.gl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GLPlot(
  override var mProgram: Int?,
  override var vertexShader: Int?,
  override var fragmentShader: Int?,
  private val coords: FloatArray,
  private val colors: FloatArray,
) : AbstractGLView(mProgram, vertexShader, fragmentShader) {
  companion object {
    // Number of coordinates per vertex in coords array
    const val COORDS_PER_VERTEX = 2
    const val VALUES_PER_COLOR = 4
  }

  var positionHandle: Int = 0
  var mColorHandle: Int = 0

  override val vertexShaderCode: String =
    "" +
      "attribute vec4 vPosition;\n" +
      "attribute vec4 aColor;\n" +
      "\n" +
      "varying vec4 vColor;\n" +
      "\n" +
      "void main(){\n" +
      "  gl_Position = vPosition;\n" +
      "  vColor = aColor;\n" +
      "}"

  override val fragmentShaderCode: String =
    "" +
      "// Fragment shader\n" +
      "precision mediump float;\n" +
      "\n" +
      "varying vec4 vColor;\n" +
      "\n" +
      "void main(void) {\n" +
      "  gl_FragColor = vColor;\n" +
      "}"

  /**
   * For example, 6 coords give 3 vertices, and the stride is 2 floats times 4 bytes, which is 8
   * bytes.
   */
  private val vertexCount: Int = coords.size / COORDS_PER_VERTEX
  private val vertexStride: Int = COORDS_PER_VERTEX * 4 // 4 bytes per float

  private val colorsCount: Int = colors.size / VALUES_PER_COLOR
  private val colorStride: Int = VALUES_PER_COLOR * 4 // 4 bytes per float

  private val vertexBuffer: FloatBuffer =
    ByteBuffer
      .allocateDirect(coords.size * 4)
      .run {
        // The GLES20 pointer call reads this direct memory as it is, so the floats must be in the
        // platform's byte order.
        order(ByteOrder.nativeOrder())
        asFloatBuffer().apply {
          put(coords)
          // put leaves the position at the end, so rewinding makes GL start reading at the first
          // vertex.
          position(0)
        }
      }

  private val colorBuffer: FloatBuffer =
    ByteBuffer
      .allocateDirect(colors.size * 4)
      .run {
        order(ByteOrder.nativeOrder())
        asFloatBuffer().apply {
          put(colors)
          position(0)
        }
      }

  override fun draw() {
    // With no coordinates there is nothing to draw, and the GL state is left untouched.
    if (coords.isEmpty()) return

    GLES20.glUseProgram(mProgram!!)

    positionHandle = GLES20.glGetAttribLocation(mProgram!!, "vPosition")
    mColorHandle = GLES20.glGetAttribLocation(mProgram!!, "aColor")
    // Enable a handle to the vertex positions
    GLES20.glEnableVertexAttribArray(positionHandle)

    // Only x and y are supplied; GL fills z with 0 and w with 1, so coords are used directly as
    // clip-space positions.
    GLES20.glVertexAttribPointer(
      positionHandle,
      COORDS_PER_VERTEX,
      GLES20.GL_FLOAT,
      false,
      vertexStride,
      vertexBuffer,
    )
    GLES20.glVertexAttribPointer(
      mColorHandle,
      4,
      GLES20.GL_FLOAT,
      false,
      colorStride,
      colorBuffer,
    )

    GLES20.glEnableVertexAttribArray(mColorHandle)
    GLES20.glEnable(GLES20.GL_BLEND)
    // Source alpha weights each new color against what is already drawn, so colors with alpha
    // below 1 appear translucent.
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

    GLES20.glLineWidth(2.5f)
    GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexCount)

    GLES20.glDisableVertexAttribArray(positionHandle)
    GLES20.glDisableVertexAttribArray(mColorHandle)
  }
}
