/*
 * Renders planar YUV frames with a GLES2 program. init compiles and links the shaders and creates
 * three textures. updateFrame only stores the plane buffers and the size. draw uploads each plane
 * as a luminance texture on its own unit, then draws a four-vertex triangle strip whose clip-space
 * corners setTexCoords can replace. draw does nothing until init has run and a frame of positive
 * size is set; the planes are read at draw time, so they must stay unchanged until then.
 */
package app.media;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an I420 frame with OpenGL ES 2: the Y, U and V planes go to three luminance textures and
 * a fragment shader turns them into RGB. The quad's corners (setTexCoords) set pan and zoom.
 * Every method runs on the GL thread.
 */
public class YuvDrawer {
    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n"
                    + "attribute vec2 a_texCoord;\n"
                    + "varying vec2 tc;\n"
                    + "void main() {\n"
                    + "  gl_Position = vPosition;\n"
                    + "  tc = a_texCoord;\n"
                    + "}\n";
    /**
     * Each luminance texture gives its byte as 0..1 in the red channel. U and V are centred by
     * subtracting 0.5, then the BT.601 full-range factors give RGB. For example, y = 0.5 with u =
     * v = 0 gives grey (0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D tex_y;\n"
                    + "uniform sampler2D tex_u;\n"
                    + "uniform sampler2D tex_v;\n"
                    + "varying vec2 tc;\n"
                    + "void main() {\n"
                    + "  float y = texture2D(tex_y, tc).r;\n"
                    + "  float u = texture2D(tex_u, tc).r - 0.5;\n"
                    + "  float v = texture2D(tex_v, tc).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
                    + "}\n";
    /** Texture corners matching the quad order left-bottom, right-bottom, left-top, right-top. */
    private static final float[] TEXTURE_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final int firstTextureUnit;
    private final int[] textures = new int[3];
    private int program;
    private int positionHandle;
    private int coordHandle;
    private boolean ready;
    /**
     * The default quad fills the whole viewport, with corners in the same order as TEXTURE_COORDS.
     */
    private FloatBuffer vertices = floatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * t is 1 at the bottom corners and 0 at the top because glTexImage2D puts the first uploaded
     * row at t = 0, and a frame's first row is its top, so the picture shows upright.
     */
    private final FloatBuffer coords = floatBuffer(TEXTURE_COORDS);
    private ByteBuffer y;
    private ByteBuffer u;
    private ByteBuffer v;
    private int width;
    private int height;

    /** @param firstTextureUnit the Y plane uses this texture unit, U and V the two after it */
    public YuvDrawer(int firstTextureUnit) {
        this.firstTextureUnit = firstTextureUnit;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads client arrays only through direct buffers in native byte order, at 4 bytes per
        // float. Resetting position to 0 makes GL read from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        coordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        // Index 0 holds Y, 1 holds U and 2 holds V, matching the index passed to upload.
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Plane sizes need not be powers of two; GLES2 samples such textures only with
            // clamp-to-edge and no mipmaps, which these settings meet.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Set last, so isReady turns true only once the program and textures exist.
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /** Corners of the quad in clip space: left-bottom, right-bottom, left-top, right-top (x, y each). */
    public void setTexCoords(float[] corners) {
        // Replaces the whole buffer. draw reads four 2-float vertices, so corners needs 8 values.
        vertices = floatBuffer(corners);
    }

    public void updateFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        this.y = y;
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
    }

    private void upload(int index, ByteBuffer plane, int planeWidth, int planeHeight, String sampler) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + firstTextureUnit + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
        // Rows are packed with no padding. Under the default alignment of 4, a 319-byte chroma row
        // would be read wrongly.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, planeWidth, planeHeight, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        // Points the sampler at the same unit the plane was bound to. This needs the program in
        // use, which draw sets before any upload.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), firstTextureUnit + index);
    }

    public void draw() {
        if (!ready || y == null || width <= 0 || height <= 0) {
            return;
        }
        GLES20.glUseProgram(program);
        upload(0, y, width, height, "tex_y");
        // Chroma planes are half size in each direction by integer division: 640x480 gives
        // 320x240.
        upload(1, u, width / 2, height / 2, "tex_u");
        upload(2, v, width / 2, height / 2, "tex_v");
        // A stride of 8 bytes is two floats per vertex.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 8, coords);
        GLES20.glEnableVertexAttribArray(coordHandle);
        // The four vertices in left-bottom, right-bottom, left-top, right-top order make two
        // triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordHandle);
    }
}
