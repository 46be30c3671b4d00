/*
 * Wraps the GLES20 steps that turn GLSL source into a usable program. compileShader yields shader
 * handles, and createAndLinkProgram attaches two of them, binds attribute locations and links.
 * Both calls need a current GL context, such as inside a renderer callback.
 */
package com.aldetro.vrplayer_cardboard;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles shaders and links them into programs. A failure logs GL's info log, deletes the object
 * and throws RuntimeException.
 */
public class ShaderHelper {

    private static final String TAG = "ShaderHelper";

    public static int compileShader(final int shaderType, final String shaderSource) {
        int shaderHandle = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shaderHandle, shaderSource);
        GLES20.glCompileShader(shaderHandle);

        final int[] compileStatus = new int[1];
        // GL reports the status through a one-element array; 0 means the compile failed.
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderHandle));
            // The shader is deleted before throwing, because the caller never receives the handle
            // and could not free it.
            GLES20.glDeleteShader(shaderHandle);
            throw new RuntimeException("Error compiling shader.");
        }
        return shaderHandle;
    }

    /**
     * Each attribute is bound to its index in attributes before linking.
     */
    public static int createAndLinkProgram(final int vertexShaderHandle,
            final int fragmentShaderHandle, final String[] attributes) {
        int programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, vertexShaderHandle);
        GLES20.glAttachShader(programHandle, fragmentShaderHandle);
        // Bindings take effect only at link time, so they must come before glLinkProgram; the
        // first name gets location 0, the second 1, and so on.
        for (int i = 0; i < attributes.length; i++) {
            GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
        }
        GLES20.glLinkProgram(programHandle);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            Log.e(TAG, "Error linking program: " + GLES20.glGetProgramInfoLog(programHandle));
            // As with shaders, the failed program is freed here, since its handle is never
            // returned.
            GLES20.glDeleteProgram(programHandle);
            throw new RuntimeException("Error linking program.");
        }
        return programHandle;
    }
}
