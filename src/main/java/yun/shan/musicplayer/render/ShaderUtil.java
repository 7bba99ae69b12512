/*
 * Wraps one GL shader program built from classpath shader sources, with helpers to set its
 * uniforms and to draw position-and-UV quads with it. Use follows a fixed order: init binds the
 * program and uploads the current model-view and projection matrices, the setUniform calls then
 * target that bound program, drawQuads or drawFullscreenQuad draw with it, and unload unbinds it.
 * Both init and unload clear the program id Minecraft records through a mixin accessor, so
 * Minecraft's next shader call rebinds its own program.
 */
package yun.shan.musicplayer.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

import yun.shan.musicplayer.mixin.ShaderProgramAccessor;

public class ShaderUtil {
    private static final Logger LOGGER = LogManager.getLogger(ShaderUtil.class);

    private final int programID;
    private final Map<String, Integer> uniformCache = new HashMap<>();

    public ShaderUtil(String fragmentName) {
        // Uses vertex.vsh as the vertex shader.
        this(fragmentName, "vertex.vsh");
    }

    public ShaderUtil(String fragmentName, String vertexName) {
        int program = GL20.glCreateProgram();
        try {
            // Sources come from /assets/musicplayer/shader/; a missing file is skipped without
            // error and leaves that stage unattached.
            InputStream frag = load(fragmentName);
            InputStream vert = load(vertexName);
            if (vert != null) GL20.glAttachShader(program, compile(vert, GL20.GL_VERTEX_SHADER));
            if (frag != null) GL20.glAttachShader(program, compile(frag, GL20.GL_FRAGMENT_SHADER));
        } catch (IOException e) {
            LOGGER.error("Shader load failed", e);
        }
        // link 前固定 attribute 位置：Position → 0，UV0 → 1
        GL20.glBindAttribLocation(program, 0, "Position");
        GL20.glBindAttribLocation(program, 1, "UV0");
        // Position at 0 and UV0 at 1 follow the element order of POSITION_TEX, the format
        // drawQuads and drawFullscreenQuad feed.
        GL20.glLinkProgram(program);
        // A failed link is only logged and the program id is kept, so construction does not throw
        // on shader errors.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            LOGGER.error("Shader link failed: {}", GL20.glGetProgramInfoLog(program, 4096));
        }
        programID = program;
    }

    private static InputStream load(String name) {
        return ShaderUtil.class.getResourceAsStream("/assets/musicplayer/shader/" + name);
    }

    /**
     * Returns the shader id even when compilation fails, after logging up to 4096 characters of
     * the info log.
     */
    private static int compile(InputStream is, int type) throws IOException {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, read(is));
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
            LOGGER.error("Shader compile failed ({}): {}", type, GL20.glGetShaderInfoLog(id, 4096));
        }
        return id;
    }

    /**
     * 清除 MC 记录的当前 program，使下一次 MC shader 调用被视为 program 变更。
     */
    private static void invalidateMcProgramCache() {
        ShaderProgramAccessor.musicplayer$setActiveProgramGlRef(-1);
    }

    public void init() {
        // Binding directly with glUseProgram bypasses Minecraft's shader tracking, which is why
        // its record is cleared first.
        invalidateMcProgramCache();
        GL20.glUseProgram(programID);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(16);
            // Locations here are looked up on every call instead of through uniformCache; a shader
            // without ModelViewMat or ProjMat just skips that matrix. The model-view matrix
            // includes any rotation from RenderUtil.pushRotate.
            int mvLoc = GL20.glGetUniformLocation(programID, "ModelViewMat");
            if (mvLoc >= 0) {
                RenderSystem.getModelViewMatrix().get(fb);
                GL20.glUniformMatrix4fv(mvLoc, false, fb);
            }
            int pLoc = GL20.glGetUniformLocation(programID, "ProjMat");
            if (pLoc >= 0) {
                // clear rewinds the 16-float buffer before it is reused for the projection matrix.
                fb.clear();
                RenderSystem.getProjectionMatrix().get(fb);
                GL20.glUniformMatrix4fv(pLoc, false, fb);
            }
        }
    }

    public void unload() {
        // Unbinds first, then clears Minecraft's record again so its next shader bind is not
        // skipped.
        GL20.glUseProgram(0);
        invalidateMcProgramCache();
    }

    /**
     * Looks each name up once; a missing uniform caches -1, and GL ignores uniform calls at
     * location -1.
     */
    public int getUniform(String name) {
        return uniformCache.computeIfAbsent(name,
                n -> GL20.glGetUniformLocation(programID, n));
    }

    public void setUniformi(String name, int... v) {
        int loc = getUniform(name);
        // Two or more values set an ivec2 from the first two and one value sets an int; an empty
        // call throws ArrayIndexOutOfBoundsException.
        if (v.length > 1) GL20.glUniform2i(loc, v[0], v[1]);
        else GL20.glUniform1i(loc, v[0]);
    }

    public void setUniformf(String name, float... v) {
        int loc = getUniform(name);
        // One to four values choose float through vec4; any other count sets nothing.
        switch (v.length) {
            case 1 -> GL20.glUniform1f(loc, v[0]);
            case 2 -> GL20.glUniform2f(loc, v[0], v[1]);
            case 3 -> GL20.glUniform3f(loc, v[0], v[1], v[2]);
            case 4 -> GL20.glUniform4f(loc, v[0], v[1], v[2], v[3]);
        }
    }

    /** 启用 program，并把单位矩阵写入 ModelViewMat / ProjMat。 */
    public void initIdentity() {
        // With identity matrices, vertex positions pass through unchanged as clip coordinates,
        // which fits drawFullscreenQuad's corners at -1 and 1.
        invalidateMcProgramCache();
        GL20.glUseProgram(programID);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(16);
            new Matrix4f().get(fb);
            int mvLoc = GL20.glGetUniformLocation(programID, "ModelViewMat");
            if (mvLoc >= 0) GL20.glUniformMatrix4fv(mvLoc, false, fb);
            int pLoc = GL20.glGetUniformLocation(programID, "ProjMat");
            if (pLoc >= 0) GL20.glUniformMatrix4fv(pLoc, false, fb);
        }
    }

    /** 绘制覆盖 NDC [-1, 1] 范围的全屏 quad。 */
    public static void drawFullscreenQuad() {
        // BufferUploader.draw draws with the program already bound by init rather than binding a
        // Minecraft shader, so init must come first.
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        buf.addVertex(-1, -1, 0).setUv(0, 0);
        buf.addVertex( 1, -1, 0).setUv(1, 0);
        buf.addVertex( 1,  1, 0).setUv(1, 1);
        buf.addVertex(-1,  1, 0).setUv(0, 1);
        BufferUploader.draw(buf.buildOrThrow());
    }

    public static void drawQuads(float x, float y, float w, float h) {
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // UV (0, 0) sits at the top-left GUI corner (x, y) and (1, 1) at the bottom-right.
        buf.addVertex(x,     y,     0).setUv(0, 0);
        buf.addVertex(x,     y + h, 0).setUv(0, 1);
        buf.addVertex(x + w, y + h, 0).setUv(1, 1);
        buf.addVertex(x + w, y,     0).setUv(1, 0);
        BufferUploader.draw(buf.buildOrThrow());
    }

    /**
     * Joins lines with '\n' using the platform default charset; on a read error it logs and
     * returns the text read so far.
     */
    private static String read(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
        } catch (Exception e) {
            LOGGER.error("read failed", e);
        }
        return sb.toString();
    }
}
