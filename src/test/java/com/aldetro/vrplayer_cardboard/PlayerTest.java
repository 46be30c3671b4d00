/*
 * Replaces GLES20 with a shadow that answers like a working driver and records viewports,
 * eye-matrix uploads, draws and shader deletes. The first test plays each menu video in
 * VrPlayerActivity and compares one frame's recorded calls with the expected two-eye sequence for
 * that video's sphere type. The second forces a compile failure in ShaderHelper. The recorded
 * state is static, so setUp resets it before each test.
 */
package com.aldetro.vrplayer_cardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playing a downloaded video on the sphere, one draw per eye. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.RecordingGLES20.class)
public class PlayerTest {

    /** Answers GL as a working driver would and records what a frame sets and draws. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 {
        /**
         * Static because shadow methods are static; setUp clears it before each test.
         */
        static final List<String> calls = new ArrayList<>();
        static int compileStatus;
        /**
         * Counter that gives each created shader and program its own nonzero handle.
         */
        private static int objects;

        @Implementation
        protected static int glCreateShader(int type) {
            return ++objects;
        }

        @Implementation
        protected static int glCreateProgram() {
            return ++objects;
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            params[offset] = compileStatus;
        }

        @Implementation
        protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
            // Links always succeed; only compiles can be made to fail.
            params[offset] = 1;
        }

        @Implementation
        protected static void glDeleteShader(int shader) {
            calls.add("delete " + shader);
        }

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            calls.add("viewport " + x + " " + y + " " + width + " " + height);
        }

        /** Only the eye matrix, tex0mat, is uploaded transposed. */
        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            if (transpose) {
                calls.add("eye " + Arrays.toString(value));
            }
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
            calls.add("draw " + mode + " " + count);
        }
    }

    /**
     * Expected eye matrices, read in row order as a transposed upload uses them. MONO leaves
     * coordinates unchanged. UPPER and LOWER halve the second coordinate, and UPPER adds 0.5. LEFT
     * and RIGHT halve the first coordinate, and RIGHT adds 0.5.
     */
    private static final float[] MONO = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private static final float[] UPPER = {1, 0, 0, 0, 0, 0.5f, 0, 0.5f, 0, 0, 1, 0, 0, 0, 0, 1};
    private static final float[] LOWER = {1, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private static final float[] LEFT = {0.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private static final float[] RIGHT = {0.5f, 0, 0, 0.5f, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    @Before
    public void setUp() {
        RecordingGLES20.calls.clear();
        // Compiles succeed unless a test sets this to 0.
        RecordingGLES20.compileStatus = 1;
    }

    private static List<String> frame(float[] leftEye, float[] rightEye) {
        // One 800 x 400 frame: each eye sets its 400 x 400 viewport, uploads its eye matrix and
        // draws the same triangles.
        return Arrays.asList("viewport 0 0 400 400", "eye " + Arrays.toString(leftEye), "draw " + GLES20.GL_TRIANGLES + " 1344",
                "viewport 400 0 400 400", "eye " + Arrays.toString(rightEye), "draw " + GLES20.GL_TRIANGLES + " 1344");
    }

    @Test
    public void aFrameDrawsTheSphereOncePerEyeForEachSphereType() throws Exception {
        MainActivityLauncher menu = Host.start();
        ViewGroup entries = menu.findViewById(R.id.menu_entries);
        // In menu order: beach mono, city night upper and lower, forest left and right.
        List<List<String>> expected = Arrays.asList(frame(MONO, MONO), frame(UPPER, LOWER), frame(LEFT, RIGHT));
        String[] videos = {"beach_low", "city night_low", "forest_low"};

        for (int i = 0; i < videos.length; i++) {
            // An existing empty .mp4 makes the tap start the player rather than a download.
            new File(menu.getExternalFilesDir(null), videos[i] + ".mp4").createNewFile();
            entries.getChildAt(i).performClick();
            // The player is built from the intent the menu started, so it gets that entry's path
            // and sphere type.
            VrPlayerActivity player = Robolectric.buildActivity(VrPlayerActivity.class,
                    shadowOf(menu).getNextStartedActivity()).setup().get();
            // Robolectric's GLSurfaceView never calls its renderer: call it as the GL thread would.
            player.onSurfaceCreated(null, null);
            player.onSurfaceChanged(null, 800, 400);
            // Drops the setup calls so only one frame is compared.
            RecordingGLES20.calls.clear();
            player.onDrawFrame(null);
            assertEquals(videos[i], expected.get(i), RecordingGLES20.calls);
        }
    }

    @Test
    public void aFailedShaderCompileDeletesTheShaderAndThrows() {
        RecordingGLES20.compileStatus = 0;
        assertThrows(RuntimeException.class, () -> ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, "void main() {}"));
        // The delete is the only recorded call, so the failed shader is released and nothing is
        // drawn.
        assertEquals(1, RecordingGLES20.calls.size());
        assertEquals("delete", RecordingGLES20.calls.get(0).split(" ")[0]);
    }
}
