/*
 * Renders a looping video file inside a textured Sphere for a side-by-side stereo view.
 * MediaPlayer decodes into a SurfaceTexture that feeds an external OES texture. Each GL frame
 * latches the newest picture and draws the sphere twice, once into each half of the surface, with
 * one projection-view matrix. The renderer callbacks run on the GLSurfaceView's render thread,
 * while the lifecycle methods run on the main thread, and both use mediaPlayer.
 */
package com.aldetro.vrplayer_cardboard;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays a downloaded video on a Sphere, drawn once per eye: the left half of the view for the
 * left eye, the right half for the right eye.
 */
public class VrPlayerActivity extends Activity implements GLSurfaceView.Renderer {

    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_SPHERE_TYPE = "sphere_type";

    /**
     * Also sets the far clipping plane at twice the radius, so the sphere's wall, 10 units from
     * the centre, stays inside the depth range.
     */
    private static final float SPHERE_RADIUS = 10.0f;

    private GLSurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    private Sphere sphere;
    /**
     * GL name of the external texture that receives the video frames.
     */
    private int texture;
    /**
     * Full surface size in pixels; each eye gets half the width.
     */
    private int width, height;
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new GLSurfaceView(this);
        // ShaderHelper and the drawing use GLES20 calls, which need an OpenGL ES 2.0 context.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the render thread. mediaPlayer is still null if no surface was ever created.
        surfaceView.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
        if (mediaPlayer != null) {
            // Restarts the player that onPause paused; before the first surface there is none.
            mediaPlayer.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        // Video decoders write to an external texture, which needs the GL_TEXTURE_EXTERNAL_OES
        // target rather than GL_TEXTURE_2D; linear filtering smooths the stretched frame.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        surfaceTexture = new SurfaceTexture(texture);

        // An intent without a sphere type falls back to 0.
        sphere = new Sphere(this, SPHERE_RADIUS, getIntent().getIntExtra(EXTRA_SPHERE_TYPE, 0));

        // The surface can be created again, for example after the GL context is lost, so an
        // earlier player is released before a new one is bound to the new texture.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra(EXTRA_VIDEO_PATH));
            mediaPlayer.setSurface(new Surface(surfaceTexture));
            mediaPlayer.setLooping(true);
            // prepare blocks this render thread until the file is opened; a missing or unreadable
            // file surfaces as IllegalStateException.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // The aspect ratio is per eye: for 800 x 400 it is (800 / 2) / 400 = 1. A 90 degree field
        // and a far plane of 20 keep the sphere of radius 10 visible from its centre.
        Matrix.perspectiveM(projectionMatrix, 0, 90.0f, (width / 2.0f) / height, 0.1f, 2 * SPHERE_RADIUS);
        // From the centre toward +x, where the middle of the video lies.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0);
        // Neither matrix changes between frames, so the product is computed once per size change.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    public void onDrawFrame(GL10 gl) {
        // Latches the newest decoded frame into the texture; it must run on the thread that owns
        // the GL context.
        surfaceTexture.updateTexImage();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // For an 800 x 400 surface, the left pass gets viewport (0, 0, 400, 400) and the right
        // pass (400, 0, 400, 400); draw gets true for the left pass and false for the right.
        GLES20.glViewport(0, 0, width / 2, height);
        sphere.draw(mvpMatrix, texture, true);
        GLES20.glViewport(width / 2, 0, width / 2, height);
        sphere.draw(mvpMatrix, texture, false);
    }
}
