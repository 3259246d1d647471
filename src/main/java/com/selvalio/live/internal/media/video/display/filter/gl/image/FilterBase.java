/*
 * Compiles a vertex and fragment shader pair into one GL program and draws a texture through it
 * onto a four-vertex quad. Subclasses mostly supply a fragment shader that reads inputImageTexture
 * at textureCoordinate, and may override onInit, onInitialized, onDrawArraysPre, getTextureTarget
 * and onDestroy. The queue shared between threads has its own lock, but every GL call, including
 * those in init, onDraw and destroy, needs the filter's GL context current on the calling thread.
 * The static helpers build and free an off-screen frame buffer with its texture.
 */
package com.selvalio.live.internal.media.video.display.filter.gl.image;

import android.content.Context;
import android.opengl.GLES20;

import com.selvalio.common.logger.L;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A GL program drawing one texture over a quad. init() builds the program (onInit) and then calls
 * onInitialized; uniform changes are queued and applied at the next draw, on the GL thread.
 */
public class FilterBase {
    /**
     * Passes the quad's position straight through and hands the first two texture coordinates to
     * the fragment stage; the attribute names must match the lookups in onInit.
     */
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    /**
     * Samples the input texture unchanged.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    public interface FilterCallback {
        void onFilterInited(FilterBase filter);
    }

    protected final Context context;
    private final String vertexShader;
    private final String fragmentShader;
    /**
     * Filled by runOnDraw from any thread and emptied in order by runPendingOnDraw on the GL
     * thread; every access holds its lock.
     */
    private final LinkedList<Runnable> pendingOnDraw = new LinkedList<>();
    private int program;
    private int positionHandle;
    private int textureCoordHandle;
    private int textureHandle;
    private boolean initialized;
    protected int outputWidth;
    protected int outputHeight;
    protected int displayWidth;
    protected int displayHeight;
    protected FilterCallback filterCallback;

    public FilterBase(Context context, String vertexShader, String fragmentShader) {
        this.context = context;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * onInitialized runs after the program is linked and the flag is set, so a subclass's uniform
     * lookups through getProgram find the linked program.
     */
    public final void init() {
        onInit();
        initialized = true;
        onInitialized();
    }

    protected void onInit() {
        program = createProgram(vertexShader, fragmentShader);
        // The names must match the vertex shader's attributes and the sampler uniform that
        // fragment shaders declare.
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        textureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }

    protected void onInitialized() {
    }

    public final boolean isInitialized() {
        return initialized;
    }

    public final int getProgram() {
        return program;
    }

    public void setFilterCallback(FilterCallback filterCallback) {
        this.filterCallback = filterCallback;
    }

    /** Size of the texture this filter reads. */
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /** Size of the surface this filter draws on. */
    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /**
     * onDraw both binds and unbinds the texture with this target, so overriding it changes both.
     */
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /**
     * Runs with the program in use and the texture bound, just before the draw call, so subclasses
     * can set extra state there.
     */
    protected void onDrawArraysPre() {
    }

    public int onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // The program is made current before the queue runs because glUniform calls act on the
        // current program; queued work still runs when the filter is not initialized, and the
        // method then returns -1 instead of 1.
        GLES20.glUseProgram(program);
        runPendingOnDraw();
        if (!initialized) {
            return -1;
        }
        // Each buffer is rewound so GL reads from its first float, at two floats per vertex.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        // With textureId -1 nothing is bound and the sampler uniform is not set, so the draw uses
        // whatever texture unit 0 already holds.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(textureHandle, 0);
        }
        onDrawArraysPre();
        // Four vertices as a triangle strip form the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes and the texture binding are reset after each draw so this filter's state does
        // not carry into the next draw.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
        GLES20.glBindTexture(getTextureTarget(), 0);
        return 1;
    }

    /**
     * The flag is cleared first, so a later onDraw only runs the queue and returns -1; the program
     * field keeps an id that GL no longer knows.
     */
    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
        onDestroy();
    }

    protected void onDestroy() {
    }

    /**
     * The location is fixed when the call is queued; the value reaches the program at the next
     * onDraw.
     */
    protected final void setFloat(final int location, final float value) {
        runOnDraw(() -> GLES20.glUniform1f(location, value));
    }

    /**
     * FloatBuffer.wrap runs inside the queued task, so the array is read at draw time and changes
     * made to it before then are picked up.
     */
    protected final void setFloatVec2(final int location, final float[] values) {
        runOnDraw(() -> GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(values)));
    }

    protected final void setFloatVec4(final int location, final float[] values) {
        runOnDraw(() -> GLES20.glUniform4fv(location, 1, FloatBuffer.wrap(values)));
    }

    protected final void runOnDraw(Runnable runnable) {
        synchronized (pendingOnDraw) {
            pendingOnDraw.addLast(runnable);
        }
    }

    /**
     * Running under the lock makes runOnDraw on another thread wait until the whole queue has run;
     * a task that queues more work on this thread re-enters the lock, and the loop runs that work
     * in the same pass.
     */
    private void runPendingOnDraw() {
        synchronized (pendingOnDraw) {
            while (!pendingOnDraw.isEmpty()) {
                pendingOnDraw.removeFirst().run();
            }
        }
    }

    /** A frame buffer with a texture of the given size: {framebuffer, texture}. */
    protected static int[] createFrameBuffer(int width, int height) {
        // glTexImage2D with null data allocates an empty width by height RGBA texture; both
        // bindings are reset to 0 before returning, so the caller's draws are not redirected.
        int[] frameBuffer = new int[1];
        int[] texture = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return new int[]{frameBuffer[0], texture[0]};
    }

    /**
     * Takes the pair from createFrameBuffer: index 0 is the frame buffer and index 1 the texture;
     * null does nothing.
     */
    protected static void deleteFrameBuffer(int[] frameBuffer) {
        if (frameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, frameBuffer, 1);
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link is only logged; the program id is still returned and used by onInit.
        if (linked[0] == 0) {
            L.e("UEasyStreaming", "filter->program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Shaders attached to a program are only flagged here and freed when the program itself is
        // deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        // Compile status is not read here; a compile error shows up as the link failure logged in
        // createProgram.
        GLES20.glCompileShader(shader);
        return shader;
    }
}
