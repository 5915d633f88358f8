/*
 * Builds a GLES 2 program from one shared vertex shader and a fragment shader chosen by type,
 * looks up its attribute and uniform locations once, and draws triangle strips with them. Textures
 * it makes get linear filtering and edge clamping, either on the program's own target or, from a
 * bitmap, as a plain 2D texture. The LUT type samples a second 2D texture on unit 1 beside the
 * source on unit 0. Every method issues GL calls, so an EGL context must be current on the calling
 * thread.
 */
package com.melrero.android.collavo.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * A shader program that draws a texture onto the current surface. Type 1 draws the camera's (or
 * a decoder's) external texture as it is; type 2 draws it through a colour lookup table.
 */
public class Texture2dProgram {
    private static final String TAG = "Texture2dProgram";

    /**
     * Type 0 samples an ordinary GL_TEXTURE_2D; types 1 and 2 bind GL_TEXTURE_EXTERNAL_OES, the
     * kind of texture a SurfaceTexture fills.
     */
    public static final int TEXTURE_2D = 0;
    public static final int TEXTURE_EXT = 1;
    public static final int TEXTURE_EXT_LUT = 2;

    /**
     * A LUT drawable holds LUT_SIZE levels of blue as a grid of LUT_TILES x LUT_TILES tiles, each
     * tile LUT_SIZE pixels square, red across and green down.
     */
    public static final int LUT_SIZE = 16;

    /** Texture coordinates for a texture loaded from a bitmap, whose first row is its top. */
    public static final float[] BITMAP_MATRIX = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    /**
     * With LUT_SIZE 16 the drawable is 64 x 64 pixels. Blue 0.5 gives level 7.5, which mixes tiles
     * 7 and 8 half and half; tile 7 sits at column 7 mod 4 = 3 and row 7 / 4 = 1, offset (0.75,
     * 0.25), and red 1.0 lands at (15 * 1 + 0.5) / 64 inside it, the centre of the tile's last
     * pixel column.
     */
    public static final int LUT_TILES = 4;

    /**
     * Positions pass through uMVPMatrix and texture coordinates through uTexMatrix, of which only
     * x and y reach the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // Looks the colour up between the two nearest blue tiles, each tile a red-green square.
    private static final String FRAGMENT_SHADER_EXT_LUT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform sampler2D sLut;\n" +
            "const float levels = " + (LUT_SIZE - 1) + ".0;\n" +
            "const float tiles = " + LUT_TILES + ".0;\n" +
            "const float side = " + (LUT_SIZE * LUT_TILES) + ".0;\n" +
            "vec2 tile(float b, vec2 rg) {\n" +
            "    return vec2(mod(b, tiles), floor(b / tiles)) / tiles + rg;\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
            "    float b = c.b * levels;\n" +
            "    float b0 = floor(b);\n" +
            "    float b1 = min(b0 + 1.0, levels);\n" +
            "    vec2 rg = (c.rg * levels + 0.5) / side;\n" +
            "    vec3 low = texture2D(sLut, tile(b0, rg)).rgb;\n" +
            "    vec3 high = texture2D(sLut, tile(b1, rg)).rgb;\n" +
            "    gl_FragColor = vec4(mix(low, high, b - b0), c.a);\n" +
            "}\n";

    private final int mTextureTarget;
    private int mProgramHandle;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;
    private final int msLutLoc;
    /**
     * Stays -1 until setLutTexture is called; draw binds no LUT while it is negative.
     */
    private int mLutTextureId = -1;

    public Texture2dProgram(int type) {
        String fragment;
        switch (type) {
            case TEXTURE_2D:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragment = FRAGMENT_SHADER_2D;
                break;
            case TEXTURE_EXT:
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                fragment = FRAGMENT_SHADER_EXT;
                break;
            case TEXTURE_EXT_LUT:
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                fragment = FRAGMENT_SHADER_EXT_LUT;
                break;
            default:
                throw new IllegalArgumentException("Unknown program type " + type);
        }
        mProgramHandle = createProgram(VERTEX_SHADER, fragment);
        // Locations are found by name in the linked program; a name the program lacks gives -1.
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        // Only the LUT shader declares sLut; -1 keeps draw from binding a LUT for the other types.
        msLutLoc = type == TEXTURE_EXT_LUT ? GLES20.glGetUniformLocation(mProgramHandle, "sLut") : -1;
    }

    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * A texture for the program's target, linear filtering, clamped to the edges.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Binding first makes the parameter calls below apply to the new texture, which is still
        // bound when its id is returned.
        GLES20.glBindTexture(mTextureTarget, textures[0]);
        setTextureParameters(mTextureTarget);
        return textures[0];
    }

    /** The LUT texture that type 2 looks colours up in. */
    public void setLutTexture(int textureId) {
        mLutTextureId = textureId;
    }

    /**
     * A 2D texture holding the bitmap, as a LUT drawable is loaded.
     */
    public static int loadTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        // Uploads the bitmap to mip level 0 in the bitmap's own format; with linear minifying,
        // level 0 alone makes the texture complete, so no mipmaps are built.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }

    private static void setTextureParameters(int target) {
        // External textures accept only CLAMP_TO_EDGE wrapping and NEAREST or LINEAR filtering, so
        // these settings suit every target; on a LUT, clamping keeps border lookups from wrapping
        // to the opposite edge.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Draws the vertices with the texture mapped through texMatrix.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
                     int textureId, int texStride) {
        GLES20.glUseProgram(mProgramHandle);

        // The source goes on unit 0; sTexture is never set, so it keeps its default of unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        // The LUT goes on unit 1 only for the LUT program and only once a LUT id has been set;
        // sLut is then pointed at that unit.
        if (msLutLoc >= 0 && mLutTextureId >= 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLutTextureId);
            GLES20.glUniform1i(msLutLoc, 1);
            // Switching back to unit 0 makes the unbind at the end act on the source texture's
            // unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }

        // GLES 2 requires transpose to be false, so both matrices must already be column-major;
        // texMatrix maps the quad's 0..1 coordinates onto the source.
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        // Positions take coordsPerVertex floats each; texture coordinates are always read as 2
        // floats, with their own stride.
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);

        // In a triangle strip each vertex after the second adds one triangle, so four vertices
        // cover a quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);

        // Resets the attribute arrays, the source binding and the program, so later GL code starts
        // with no program in use.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Compile errors of either shader and a link error are written to the log; the program handle
     * is returned either way.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
