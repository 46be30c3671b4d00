package com.aldetro.vrplayer_cardboard;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A sphere mesh containing position and texture coordinate data.
 */
public class Sphere {
    /**
     * Floats per vertex in the position buffer and in the texture-coordinate buffer. draw uses
     * them as the attribute sizes.
     */
    private final int COORDS_PER_VERTEX = 3;
    private final int COORDS_PER_TEXTURE = 2;

    // This will be used to pass in the transformation matrix.
    private int mMVPMatrixHandle;

    // This will be used to pass in the position information.
    private int mPositionHandle;

    // This will be used to pass in the texture coordinates.
    private int mTextureCoordinateHandle;

    // This will be used to pass in the texture mat.
    private int tex0matHandle;

    private int mProgramHandle;

    private List<FloatBuffer> mVertexBuffer = new ArrayList<FloatBuffer> ();
    private List<FloatBuffer> mTextureBuffer = new ArrayList<FloatBuffer> ();
    private List<IntBuffer> mIndexBuffer = new ArrayList<IntBuffer> ();

    private int mTotalNumIdx;

    /**
     * Chooses the eye matrices in draw. 0 uses the whole frame, 1 splits it into upper and lower
     * halves, and any other value splits it into left and right halves.
     */
    public int SphereType = 0;
    /**
     * The eye matrices are written row by row and uploaded with transpose set, so the last column
     * holds the offset. Left half: u' = 0.5u, so u 1 maps to 0.5.
     */
    private final float[] leftEyeSBS = new float[] {
            0.5f, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
    /**
     * Right half: u' = 0.5u + 0.5, so u 0 maps to 0.5 and u 1 maps to 1.
     */
    private final float[] rightEyeSBS = new float[] {
            0.5f, 0, 0, 0.5f,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
    /**
     * Upper v range: v' = 0.5v + 0.5, which covers 0.5 to 1.
     */
    private final float[] leftEyeOU = new float[] {
            1, 0, 0, 0,
            0, 0.5f, 0, 0.5f,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
    /**
     * Lower v range: v' = 0.5v, which covers 0 to 0.5.
     */
    private final float[] rightEyeOU = new float[] {
            1, 0, 0, 0,
            0, 0.5f, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
    private final float[] monoEye = new float[]{
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    /**
     * Sets up the drawing object data for use in an OpenGL ES context.
     * 
     * @param context
     * @param radius
     */
    public Sphere(final Context context, float radius, int aSphereType) {
        super();

        SphereType = aSphereType;

        final String vertexShader = getVertexShader();
        final String fragmentShader = getFragmentShader();

        final int vertexShaderHandle = ShaderHelper.compileShader(
                GLES20.GL_VERTEX_SHADER, vertexShader);
        final int fragmentShaderHandle = ShaderHelper.compileShader(
                GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        // These attribute names must match the ones declared in getVertexShader.
        mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle,
                fragmentShaderHandle, new String[] {"a_Position", "a_TexCoordinate"});

        GLES20.glUseProgram(mProgramHandle);

        // vertex part
        int num_span_horizontally =  (16)+1;
        // 15 rows by 17 columns gives 255 vertices, which is 765 position floats and 510 texture
        // floats. The 17th column repeats the first.
        int num_span_vertically =  (4+3+7)+1;
        float[] vertices = new float[3*num_span_vertically*num_span_horizontally];

        float[] textices = new float[2*num_span_vertically*num_span_horizontally];

        float latitude, longitude;
        int vidx=0, tidx=0;
        // y runs from 0 to 1 with no gap. Rows 0 to 3 give 0 to 3/32, rows 4 to 10 give 4/32 to
        // 28/32 in steps of 1/8, and rows 11 to 14 give 29/32 to 1.
        for(int lat = 0; lat <= (4+3+7) ; lat++) {
            // rows near the poles are spaced four times finer than the middle rows
            float y;
            if (lat <= 3) {
                y = ((float)lat/4) / (4+4)  ;
            }else if( lat >= 4+7 ) {
                y = ( (float)7 + ((float)(lat - (4+6))/4) ) /  (4+4);
            }else {
                y = ( (float)(lat-4+1) /  (4+4) ) ;
            }
            // Maps y from 0..1 to a latitude of -π/2..π/2, so row 0 is one pole and row 14 is the
            // other.
            latitude = (float)( Math.PI * ( y - 0.5f ) );
            float cos_lat=(float)Math.cos( latitude );
            float sin_lat=(float)Math.sin( latitude );
            for(int lng=0; lng <= 16; lng++) {

                float x = (float)lng / 16;
                // u 0 sits at angle π, so the texture centre at u 0.5 lands at angle 2π, facing
                // the +x axis.
                longitude = (float)((x + 0.5f) * 2 * Math.PI);

                // The last column copies the first column's position so the seam closes exactly.
                // It keeps its own u of 1 instead of 0, so the texture does not wrap back across
                // the seam.
                if( lng != 16 ) {
                    float cos_long= (float)Math.cos(longitude);
                    float sin_long= (float)Math.sin(longitude);

                    vertices[vidx++] = radius *  (cos_long * cos_lat);
                    vertices[vidx++] = radius *  (sin_lat);
                    vertices[vidx++] = radius *  (sin_long * cos_lat);
                }
                else
                {
                    vertices[vidx++] = vertices[ 3 * (lat * num_span_horizontally) +0 ];
                    vertices[vidx++] = vertices[ 3 * (lat * num_span_horizontally) +1];
                    vertices[vidx++] = vertices[ 3 * (lat * num_span_horizontally) +2];
                }

                textices[tidx++] = x;
                // v is flipped: y 0 gets v 1 and y 1 gets v 0.
                textices[tidx++] = 1 - y;
            }
        }

        // Each grid cell gets two triangles: 14 bands × 16 cells × 6 = 1344 indices. The row
        // stride is 17, so the largest index is 14·17 + 16 = 254.
        int[] indices = new int[3*2*16*(4+3+7)];
        int iidx=0;

        mTotalNumIdx = 3*2*16*(4+3+7);

        for(int lat=0; lat< (4+3+7) ; lat++) {
            for(int lng=0; lng < 16; lng++) {
                indices[iidx++] = (lat + 0) * num_span_horizontally + lng+0;
                indices[iidx++] = (lat + 0) * num_span_horizontally + lng + 1;
                indices[iidx++] = (lat + 1) * num_span_horizontally + lng+ 0;

                indices[iidx++] = (lat + 1) * num_span_horizontally + lng+ 0;
                indices[iidx++] = (lat + 0) * num_span_horizontally + lng+ 1;
                indices[iidx++] = (lat + 1) * num_span_horizontally + lng+ 1;
            }
        }

        // The vertex buffer.
        ByteBuffer bbVertices = ByteBuffer.allocateDirect(vertices.length * 4);
        // GL reads vertex data from direct, native-order memory. Each float takes 4 bytes.
        bbVertices.order(ByteOrder.nativeOrder());
        FloatBuffer v0 = bbVertices.asFloatBuffer();
        // put leaves the position at the end. It is reset to 0 before storing so GL reads from the
        // first value.
        v0.put(vertices);
        ((Buffer) v0).position(0);
        mVertexBuffer.add(v0);

        // The texture buffer
        ByteBuffer bbTexCoor = ByteBuffer.allocateDirect(textices.length * 4);
        bbTexCoor.order(ByteOrder.nativeOrder());
        FloatBuffer t0 = bbTexCoor.asFloatBuffer();
        t0.put(textices);
        ((Buffer) t0).position(0);
        mTextureBuffer.add(t0);


        // The index buffer
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(indices.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        IntBuffer i0 = byteBuf.asIntBuffer();
        i0.put(indices);
        ((Buffer) i0).position(0);
        mIndexBuffer.add(i0);
    }

    /**
     * Each texture coordinate passes through tex0mat, which picks this eye's region of the frame
     * before interpolation.
     */
    protected String getVertexShader() {
        return "attribute vec4 a_Position;" +
                "attribute vec2 a_TexCoordinate;" +
                "uniform mat4 u_MVPMatrix;" +
                "uniform highp mat4 tex0mat;" +
                "varying vec2 v_TexCoordinate;" +
                "void main() {" +
                "   vec4 tmp = vec4(a_TexCoordinate.x,a_TexCoordinate.y,0.0,1.0);" +
                "\ttmp = tex0mat * tmp;" +
                "\tv_TexCoordinate = tmp.xy;" +
                "\tgl_Position = u_MVPMatrix * a_Position;" +
                "}";

    }

    protected String getFragmentShader() {
        // The newline ends the extension directive, which must stand on its own line; the rest is
        // joined without line breaks. samplerExternalOES matches the GL_TEXTURE_EXTERNAL_OES
        // binding in draw.
        return "#extension GL_OES_EGL_image_external : require \n" +
                " precision mediump float;" +
                "uniform samplerExternalOES u_Texture;" +
                "varying vec2 v_TexCoordinate;" +
                "void main() {" +
                "     gl_FragColor = texture2D(u_Texture, v_TexCoordinate);" +
                "}";
    }

    /**
     * Draws the sphere for one eye. eyeL picks the left matrix when SphereType is not 0. texture
     * must name an external OES texture.
     */
    public void draw(float[] mvpMatrix, int texture, boolean eyeL) {
        // Tell OpenGL to use this program when rendering.
        GLES20.glUseProgram(mProgramHandle);

        // Set program handles for sphere drawing.
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");
        tex0matHandle = GLES20.glGetUniformLocation(mProgramHandle, "tex0mat");

        if (SphereType == 0) {
            GLES20.glUniformMatrix4fv(tex0matHandle, 1, true, monoEye, 0);
        } else if(SphereType == 1) {
            GLES20.glUniformMatrix4fv(tex0matHandle, 1, true, eyeL?leftEyeOU:rightEyeOU, 0);
        } else {
            GLES20.glUniformMatrix4fv(tex0matHandle, 1, true, eyeL?leftEyeSBS:rightEyeSBS, 0);
        }

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);

        // Pass in the position information
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT,
                false, 0, mVertexBuffer.get(0));

        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Pass in the texture coordinate information
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE,
                GLES20.GL_FLOAT, false,
                0, mTextureBuffer.get(0));

        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, mTotalNumIdx, GLES20.GL_UNSIGNED_INT, mIndexBuffer.get(0));

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        // Both attribute arrays are disabled after the draw so later draws with other programs do
        // not read these buffers.
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }



}
