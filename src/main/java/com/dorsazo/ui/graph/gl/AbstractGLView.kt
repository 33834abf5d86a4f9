/*
 * Base for GLES 2.0 drawables that compile a subclass's vertex and fragment shader source and link
 * them into a program. Handles given to the constructor are reused; only null ones are created.
 * Because of this, setupGL must run on a thread with a current GL context before draw.
 * freeResources releases the shaders and clears their handles, so a later setupGL builds them
 * again.
 */
package com.dorsazo.ui.graph.gl

import android.opengl.GLES20
import android.util.Log

private const val TAG = "AbstractGLView"
abstract class AbstractGLView(
        open var mProgram: Int?,
        open var vertexShader: Int?,
        open var fragmentShader: Int?
) {
    abstract val vertexShaderCode : String
    abstract val fragmentShaderCode : String
    abstract fun draw()

    open fun setupGL() : AbstractGLView{
        if(vertexShader == null){
            vertexShader = GLESUtils.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        }
        if(fragmentShader == null){
            fragmentShader = GLESUtils.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
        }
        if(mProgram == null){
            mProgram = GLES20.glCreateProgram()
            Log.d(TAG, "Created program $mProgram")
        }

        // The elvis throws turn a failed or missing handle into an exception before any GL call is
        // made.
        GLES20.glAttachShader(mProgram?: throw NullPointerException(), vertexShader?: throw NullPointerException())
        GLES20.glAttachShader(mProgram!!, fragmentShader!!) // program, shader
        GLES20.glLinkProgram(mProgram!!)
        return this;
    }


    /**
     * Shaders are released only when a program handle exists; the program handle itself is left
     * set.
     */
    fun freeResources(){
        mProgram?.also { program ->
            vertexShader?.also { GLES20.glDetachShader(program, it); GLES20.glDeleteShader(it) }
            vertexShader = null
            fragmentShader?.also { GLES20.glDetachShader(program, it); GLES20.glDeleteShader(it) }
            fragmentShader = null
        }
    }

}
