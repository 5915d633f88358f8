/*
 * Draws one textured quad over the whole viewport by handing fixed vertex and texture-coordinate
 * buffers, an identity MVP matrix and the caller's texture matrix to its Texture2dProgram, which
 * it releases on request.
 */
package com.melrero.android.collavo.opengl;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A rectangle that fills the whole viewport, drawn with a texture through its program.
 */
public class FullFrameRect {
    /**
     * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * so four vertices make two triangles.
     */
    private static final float[] RECTANGLE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final float[] TEXTURE = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final int COORDS_PER_VERTEX = 2;
    /**
     * Bytes from one vertex to the next: 2 floats of 4 bytes = 8.
     */
    private static final int STRIDE = COORDS_PER_VERTEX * 4;

    /**
     * Direct, native-order buffers, as GL attribute pointers need; every instance shares them and
     * reads them from position 0.
     */
    private static final FloatBuffer VERTEX_BUFFER = floatBuffer(RECTANGLE);
    private static final FloatBuffer TEXTURE_BUFFER = floatBuffer(TEXTURE);

    private final float[] mIdentity = new float[16];
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        Matrix.setIdentityM(mIdentity, 0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Releases the program; without an EGL context current, only forgets it.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public Texture2dProgram getProgram() {
        return mProgram;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        // The vertex count is 8 / 2 = 4, and the identity MVP leaves the rectangle exactly on the
        // viewport.
        mProgram.draw(mIdentity, VERTEX_BUFFER, 0, RECTANGLE.length / COORDS_PER_VERTEX,
                COORDS_PER_VERTEX, STRIDE, texMatrix, TEXTURE_BUFFER, textureId, STRIDE);
    }
}
