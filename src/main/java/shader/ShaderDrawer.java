/*
 * Issues draw calls for quads, shadows, materials, fonts, sprites, particles, trails and shapes
 * through a GlRenderer, and records what is bound so that repeat binds are skipped. Most draw
 * methods pick a program with loadShaderIdFull or loadShaderIdSimple. These build a flag mask from
 * the context's scratch matrix, the fade time and other effect fields. The method then switches
 * with useProgram, which copies that program's cached attribute and uniform locations into this
 * object's fields. After that it sets uniforms, binds textures and buffers, and draws. The bound*
 * fields and boundTextures hold the ids last bound, and the bind helpers return early when the
 * requested id matches. resetState or resetBindings clears these records, so the next bind of each
 * kind goes through.
 */
package shader;

import adapter.GlRenderer;

import common.DrawState;
import common.EffectObj;
import common.MaterialDef;
import common.RenderQueue;

import core.HashMap;
import core.Matrix4;
import core.NumObj;
import core.Vector4;

import engine.EngineConfig;
import engine.GsManager;
import engine.ShaderManager;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class ShaderDrawer {
	/**
	 * Incremented by bindTextures only when a texture is actually bound, not when the bind is
	 * skipped.
	 */
	public static int textureBindCount;
	/**
	 * Incremented by useProgram only when the program really changes.
	 */
	public static int programSwitchCount;

	/** uni_CameraPosition に送る値 */
	public static float[] color = new float[4];

	/**
	 * Copied from the current program's ProgramLocations by useProgram. A value of -1 means the
	 * program lacks that name, and the bind helpers then skip that attribute.
	 */
	public int cameraPositionLocation;
	public int vec4ArrayLocation;
	public int vertexLocation;
	public int coordLocation;
	public int normalLocation;
	public int tanLocation;
	public int colorLocation;
	public int boneLocation;

	/**
	 * Maps NumObj program ids to ProgramLocations, so each program's locations are queried only
	 * once.
	 */
	public HashMap programCache = new HashMap();
	/**
	 * Set to -1 by resetState, so the next useProgram call does not match and performs the switch.
	 */
	public int currentProgram;
	/**
	 * Shared lookup key that useProgram sets to the id for each get. A new NumObj is stored on put
	 * because this key changes on the next lookup.
	 */
	public NumObj cacheKey = new NumObj(0);
	/**
	 * Texture id last bound on each unit 0 to 7. Zero means nothing is recorded.
	 */
	public int[] boundTextures = new int[8];
	/**
	 * Buffer ids last attached to each attribute. Zero means none, and the bind helpers also treat
	 * a requested id of 0 as nothing to bind.
	 */
	public int boundVertexBuffer = 0;
	public int boundCoordBuffer = 0;
	public int boundNormalBuffer = 0;
	public int boundTanBuffer = 0;
	public int boundColorBuffer = 0;
	public int boundBoneBuffer = 0;
	public int boundIndexBuffer = 0;
	/**
	 * Starts at -1 rather than 0 because several draw methods pass 0, so their first
	 * bindVertexArray(gl, 0) still reaches the renderer.
	 */
	public int boundVertexArray = -1;

	/** 頂点属性名とその番号の表 */
	public static final String[][] attribTable = new String[6][];

	/** パーティクル用のシェーダー */
	public static String[] particleProgramNames = {
		"particle20",
		"particle21",
		"particle30",
		"particle31",
	};

	/**
	 * The stored colour is uploaded only inside useProgram on a real switch, so a change here does
	 * not reach the program that is already current until another switch happens.
	 */
	public static void setColor(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	/** 頂点属性名の表を初期化する */
	public static void initAttribNames() {
		// 位置
		attribTable[0] = new String[]{ "att_Vertex", "0" };
		// テクスチャ座標
		attribTable[1] = new String[]{ "att_Coord", "1" };
		// 法線
		attribTable[2] = new String[]{ "att_Normal", "2" };
		// タン
		attribTable[3] = new String[]{ "att_Tan", "3" };
		// 頂点色
		attribTable[4] = new String[]{ "att_Color", "4" };
		// ボーン
		attribTable[5] = new String[]{ "att_Bone", "5" };
	}

	/** バインド状態をすべて初期化する */
	public void resetState() {
		// Clears the buffer records, the texture records and the current program, but makes no
		// renderer calls.
		resetBindings();
		for (int i = 0; i < 8; i++) {
			boundTextures[i] = 0;
		}
		currentProgram = -1;
	}

	/** 四角形の描画 */
	public void drawQuadrangle(GlRenderer gl, EffectObj effect) {
		// A config with a name supplies its own shader and gets config.draw once that program is
		// current. Otherwise the "quadrangle" shader is used.
		DrawState config = ShaderManager.getConfig();

		int progId;
		if (config != null && config.name != null) {
			progId = loadShaderIdFull(gl, config.name, effect);
			useProgram(gl, progId);

			// シェーダー独自の設定を行う
			config.draw(gl, effect);
		} else {
			progId = loadShaderIdFull(gl, "quadrangle", effect);
			useProgram(gl, progId);
		}

		// These uniforms go to the program that useProgram just made current.
		applyFrameUniforms(gl, effect);

		applyTransform(gl, effect);

		// テクスチャ設定
		bindTextures(gl, effect);

		// Without vertex array objects only the position buffer is attached, with 4 components.
		// With them, effect.elapsed is used as the array id.
		if (!GlRenderer.hasVertexArrayObject) {
			// 位置
			bindVertexBuffer(gl, effect.frame, 4);
		} else {
			// VAOに頂点を設定
			bindVertexArray(gl, effect.elapsed);
		}

		gl.drawArrays(effect.width, effect.height, 4);
	}

	/** 影の描画 */
	public void drawShadow(GlRenderer gl, EffectObj effect) {
		// The vertex data is sent as a uniform array of ceil(life/4) vec4s. For example, life 10
		// sends 3 vec4s.
		int progId = loadShaderIdFull(gl, "shadowf", effect);
		useProgram(gl, progId);

		// 頂点データを配列uniformに送る
		gl.uniform4fv(vec4ArrayLocation, (int) Math.ceil(effect.life / 4d), effect.posA, 0);
		// 引数3をクリア
		gl.setArg(3, 0, 0, 0, 0);

		// テクスチャを設定
		bindTextures(gl, effect);

		if (!GlRenderer.hasVertexArrayObject) {
			// 位置
			bindVertexBuffer(gl, effect.frame, 3);
			// テクスチャ座標
			bindCoordBuffer(gl, effect.frameCount, 2);
			// The index count used below is life/4*6, which is 6 indices per full group of four.
			// Integer division drops a partial group, so life 10 gives 12.
			bindIndexBuffer(gl, effect.layer);
		} else {
			// VAOに頂点を設定
			bindVertexArray(gl, effect.elapsed);
		}

		// 頂点の描画
		gl.drawElements(4, effect.life / 4 * 6, 5123, 0);
	}

	/** モデルの描画 */
	public void drawMaterial(GlRenderer gl, EffectObj effect) {
		DrawState config = ShaderManager.getConfig();
		MaterialDef material = effect.target;
		// UVs wrap only when material.index is 0. The check below can still clear this.
		boolean uvWrap = material.index == 0;
		// テクスチャによってはUVを折り返さない
		if ((material.speed != 0 || material.alpha != 0) && material.textures[0].isEnabled()) {
			uvWrap = false;
		}

		// The material values are sent only if the program has an argument 0 location.
		if (gl.hasArgLocation(0)) {
			gl.setArgArray(0, material.values);
		}

		float nowtime = effect.speed;
		// テクスチャの位置（UVアニメ）
		float u;
		// Example with effect.speed as the time: a speed of 0.3 at time 5 gives 1.5. This wraps to
		// 0.5, or stays 1.5 when clamped, since 1.5 lies inside the -2 to 2 range.
		if (material.speed != 0) {
			u = material.speed * nowtime;
			u = clampOffset(u, uvWrap);
		} else {
			u = 0;
		}
		float v;
		if (material.alpha != 0) {
			v = material.alpha * nowtime;
			v = clampOffset(v, uvWrap);
		} else {
			v = 0;
		}
		// Argument 3 packs the u offset, the v offset, the time and the pattern id.
		gl.setArg(3, u, v, nowtime, effect.patternId);

		applyFrameUniforms(gl, effect);

		applyTransform(gl, effect);

		// シェーダー独自の設定を行う
		if (config != null) {
			// Runs after the frame and transform uniforms are set and before the textures are
			// bound.
			config.draw(gl, effect);
		}

		// テクスチャを設定
		bindTextures(gl, effect);

		// Only for osType 0 without vertex array objects. This throws when the program declares an
		// attribute whose buffer id in the effect is 0.
		if (EngineConfig.osType == 0 && !GlRenderer.hasVertexArrayObject) {
			checkVertexData(effect);
		}

		// Each attribute takes its buffer id from a different effect field. The coordinate size is
		// blendMode*2 components.
		if (!GlRenderer.hasVertexArrayObject) {
			// 位置
			bindVertexBuffer(gl, effect.frame, 3);
			// テクスチャ座標
			bindCoordBuffer(gl, effect.frameCount, effect.blendMode * 2);
			// 法線
			bindNormalBuffer(gl, effect.startFrame);
			// タン
			bindTanBuffer(gl, effect.endFrame);
			// 頂点色
			bindColorBuffer(gl, effect.loopCount);
			// 頂点インデックス
			bindIndexBuffer(gl, effect.layer);
			// ボーンインデックス
			bindBoneBuffer(gl, effect.delay);
		} else {
			// VAOに頂点を設定
			bindVertexArray(gl, effect.elapsed);
		}

		// 面の描画
		if (GsManager.whiteEnabled && effect.target.width < 2) {
			// For white mode on targets whose width is below 2, depth writes are on during the
			// draw and are turned off again afterwards.
			gl.applyState();
			gl.setDepthMask(true);
		}

		// delay 0 means there is no bone buffer, so one draw uses effect.order indices from offset
		// effect.height.
		if (effect.delay == 0) {
			// 通常の描画
			gl.drawElements(4, effect.order, 5123, effect.height);
		} else {
			// ボーンモーションの描画
			FloatBuffer vBuff = effect.vertexBuf;
			((Buffer) vBuff).position(effect.life);
			// From position life, vertexBuf holds a group count. Each group then holds start, maxi
			// and idc, followed by idc*3 vec4s, which is idc*12 floats. For example, idc 2 uploads
			// 6 vec4s and next is 24 floats further on.
			int count = (int) vBuff.get();
			for (int i = 0; i < count; i++) {
				int start = (int) vBuff.get();
				int maxi = (int) vBuff.get();
				int idc = (int) vBuff.get();
				// next is computed before the upload and restored afterwards, so the loop does not
				// depend on whether the upload moves the buffer position.
				int next = vBuff.position() + idc * 4 * 3;
				gl.uniform4fv(vec4ArrayLocation, idc * 3, vBuff);
				gl.drawElements(4, maxi, 5123, start);
				((Buffer) vBuff).position(next);
			}
		}
		if (GsManager.whiteEnabled && effect.target.width < 2) {
			gl.setDepthMask(false);
		}
	}

	/** プログラムを切り替え、属性とuniformの位置を反映する */
	public void useProgram(GlRenderer gl, int progId) {
		// On a match nothing is refreshed, including the colour uniform.
		if (this.currentProgram == progId) {
			return;
		}
		this.currentProgram = progId;
		gl.useProgram(progId);
		programSwitchCount++;

		// The lookup reuses cacheKey set to the id.
		ProgramLocations loc = (ProgramLocations) programCache.get(cacheKey.setValue(progId));
		if (loc == null) {
			// On first use the constructor queries every location and, without vertex array
			// objects, enables the attribute arrays present, once per program.
			loc = new ProgramLocations(gl, progId);
			programCache.put(new NumObj(progId), loc);
		}
		loc.applyTo(this);

		// Sent only when the program declares uni_CameraPosition.
		if (cameraPositionLocation >= 0) {
			gl.uniform4fv(cameraPositionLocation, 1, color, 0);
		}
	}

	/** 文字の描画 */
	public void drawFont(GlRenderer gl, EffectObj effect) {
		int progId;
		// indices[4] is also the texture id for unit 4 in bindTextures. Zero selects font01.
		if (effect.indices[4] == 0) {
			progId = loadShaderIdSimple(gl, "font01", effect);
		} else {
			progId = loadShaderIdSimple(gl, "font23", effect);
		}
		useProgram(gl, progId);

		gl.setArgArray(0, effect.colorA);
		gl.setArgArray(1, effect.colorB);

		// テクスチャを設定
		bindTextures(gl, effect);

		if (!GlRenderer.hasVertexArrayObject) {
			// 位置
			bindVertexBuffer(gl, effect.frame, 4);
		} else {
			// VAOに頂点を設定
			bindVertexArray(gl, effect.elapsed);
		}

		// Argument 5 is 1 only for this draw and is reset to 0 after it, so later draws with the
		// same program do not keep it.
		if (GsManager.whiteEnabled) {
			gl.setArg(5, 1, 0, 0, 0);
		}

		// 頂点の描画
		gl.drawArrays(4, 0, effect.order);
		if (GsManager.whiteEnabled) {
			gl.setArg(5, 0, 0, 0, 0);
		}
	}

	/** スプライトの描画 */
	public void drawSprite(GlRenderer gl, EffectObj effect) {
		DrawState config = ShaderManager.getConfig();

		String vsFile;
		// Only the config path sends config.matrix[0]. Unlike drawQuadrangle, no frame or
		// transform uniforms are set here.
		if (config != null && config.name != null) {
			vsFile = config.name;
			int progId = loadShaderIdSimple(gl, vsFile, effect);
			useProgram(gl, progId);

			gl.setArgArray(0, config.matrix[0]);
		} else {
			int progId = loadShaderIdSimple(gl, "quadrangle", effect);
			useProgram(gl, progId);
		}

		// テクスチャ設定
		bindTextures(gl, effect);

		if (!GlRenderer.hasVertexArrayObject) {
			// 位置
			bindVertexBuffer(gl, effect.frame, 4);
		} else {
			// VAOに頂点座標を設定
			bindVertexArray(gl, effect.elapsed);
		}

		// 頂点の描画
		gl.drawArrays(4, 0, effect.order);
	}

	/** 画面サイズ・時間・フレームバッファの設定 */
	public void applyFrameUniforms(GlRenderer gl, EffectObj effect) {
		RenderQueue queue = ShaderManager.getContext();

		if (gl.hasArgLocation(1)) {
			// 時間（300で折り返す）
			float w = (float) EngineConfig.frameTick / EngineConfig.framesPerSecond % 300f;
			// Argument 1 gets reciprocal sizes. Without texCoords the framebuffer size is used.
			// Otherwise texCoords[0] and [1] are used, so 640 gives 1/640.
			if (effect.texCoords == null) {
				gl.setArg(1, 1f / queue.framebuffer.getWidth(), 1f / queue.framebuffer.getHeight(), w, effect.fadeTime);
			} else {
				float u = effect.texCoords[0];
				float v = effect.texCoords[1];
				gl.setArg(1, 1f / u, 1f / v, w, effect.fadeTime);
			}
		}

		// テクスチャ6にフレームバッファを使う
		if (gl.hasTextureLocation(6)) {
			Vector4 viewport = queue.viewportRect;
			gl.setArg(2, viewport.x, viewport.y, viewport.z, viewport.w);
			effect.indices[6] = queue.framebuffer.getAttachedTexture(gl);
		}
	}

	/** アフィン変換 */
	public void applyTransform(GlRenderer gl, EffectObj effect) {
		RenderQueue queue = ShaderManager.getContext();
		// 座標変換はここ
		Matrix4 am = queue.scratch;
		// The matrix is sent only when m30 or m31 is positive. These are the same tests that set
		// flags 0x40 and 0x20 during shader selection.
		if (am.m30 > 0 || am.m31 > 0) {
			gl.setMatrix(0, am);
		}
	}

	/** 描画条件からフラグを決めてシェーダーを取得する */
	public int loadShaderIdFull(GlRenderer gl, String vsFile, EffectObj effect) {
		// Example: bones plus a fade give 0x80|0x8 = 0x88, which becomes 0x8A with shaders
		// enabled, before masking with getFlagMask.
		RenderQueue queue = ShaderManager.getContext();
		// シェーダープログラムのID
		int shaderId = 0;
		// どのシェーダーを使っているか
		int useShader = 0;
		// ボーンあり
		if (effect.delay > 0) useShader |= 0x80;
		// 座標変換で分岐
		Matrix4 am = queue.scratch;
		if (am.m30 > 0) useShader |= 0x40;
		if (am.m31 > 0) useShader |= 0x20;
		// Requires a non-null target. The fade bit needs |fadeTime| above 1.
		if (effect.target != null && effect.target.width == 1) useShader |= 0x10;
		// フェード
		if (Math.abs(effect.fadeTime) > 1) useShader |= 0x8;
		if (effect.active) useShader |= 0x4;
		if (ShaderManager.getShadersEnabled()) {
			useShader |= 0x2;
		}
		useShader &= getFlagMask();
		// The masked flags and vsFile together choose the program variant.
		shaderId = ShaderManager.acquireProgram(gl, vsFile, useShader);
		return shaderId;
	}

	/** 使用可能なフラグのマスク */
	public int getFlagMask() {
		throw null;
	}

	/** 座標変換とフェードのみでフラグを決めてシェーダーを取得する */
	public int loadShaderIdSimple(GlRenderer gl, String vsFile, EffectObj effect) {
		// Same as loadShaderIdFull without the bone, target width and active bits, so only 0x40,
		// 0x20, 0x8 and 0x2 can be set.
		RenderQueue queue = ShaderManager.getContext();

		// シェーダープログラムのID
		int shaderId = 0;
		// どのシェーダーを使っているか
		int useShader = 0;
		// 座標変換で分岐
		Matrix4 am = queue.scratch;
		if (am.m30 > 0) useShader |= 0x40;
		if (am.m31 > 0) useShader |= 0x20;
		// フェード
		if (Math.abs(effect.fadeTime) > 1) useShader |= 0x8;
		if (ShaderManager.getShadersEnabled()) {
			useShader |= 0x2;
		}
		useShader &= getFlagMask();
		shaderId = ShaderManager.acquireProgram(gl, vsFile, useShader);
		return shaderId;
	}

	/**
	 * Per-program snapshot of the location fields. applyTo copies it into the drawer.
	 */
	public class ProgramLocations {

		public int cameraPositionLocation;
		public int vec4ArrayLocation;
		public int vertexLocation;
		public int coordLocation;
		public int normalLocation;
		public int tanLocation;
		public int colorLocation;
		public int boneLocation;

		public ProgramLocations(GlRenderer gl, int progId) {
			cameraPositionLocation = gl.getUniformLocation(progId, "uni_CameraPosition");
			vec4ArrayLocation = gl.getUniformLocation(progId, "uni_Vec4Array");

			vertexLocation = gl.getAttribLocation(progId, "att_Vertex");
			coordLocation = gl.getAttribLocation(progId, "att_Coord");
			normalLocation = gl.getAttribLocation(progId, "att_Normal");
			tanLocation = gl.getAttribLocation(progId, "att_Tan");
			colorLocation = gl.getAttribLocation(progId, "att_Color");
			boneLocation = gl.getAttribLocation(progId, "att_Bone");

			// With vertex array objects nothing is enabled here. drawTrail, drawStandard and
			// drawShape enable what they use themselves.
			if (GlRenderer.hasVertexArrayObject) {
				return;
			}
			// Vertex Array用に
			enableAttrib(gl, vertexLocation);
			enableAttrib(gl, coordLocation);
			enableAttrib(gl, normalLocation);
			enableAttrib(gl, tanLocation);
			enableAttrib(gl, colorLocation);
			enableAttrib(gl, boneLocation);
		}

		/** 存在する属性だけ有効にする */
		public final void enableAttrib(GlRenderer gl, int location) {
			// A location of -1 is skipped.
			if (location >= 0) {
				gl.enableVertexAttribArray(location);
			}
		}

		public void applyTo(ShaderDrawer drawer) {
			drawer.cameraPositionLocation = cameraPositionLocation;
			drawer.vec4ArrayLocation = vec4ArrayLocation;
			drawer.vertexLocation = vertexLocation;
			drawer.coordLocation = coordLocation;
			drawer.normalLocation = normalLocation;
			drawer.tanLocation = tanLocation;
			drawer.colorLocation = colorLocation;
			drawer.boneLocation = boneLocation;
		}
	}

	/** マテリアルの設定に応じてカリングとマスクを変えて描画する */
	public void drawPasses(GlRenderer gl, EffectObj effect) {
		// drawMaterial does not switch programs itself, so the program is made current here first.
		MaterialDef m = effect.target;
		int progId = loadShaderIdFull(gl, m.name, effect);
		useProgram(gl, progId);
		// With width 2 the material is drawn twice, with cull mode 1 and then cull mode 2.
		if (m.width == 2) {
			// カリング面を変えて2回描く
			gl.setCullMode(1);
			drawMaterial(gl, effect);

			gl.setCullMode(2);
			drawMaterial(gl, effect);
		} else {
			// For translucent colour, the first pass writes only depth with cull mode 0. The
			// second pass writes colour with depth writes off again.
			if (gl.getColor()[3] < 1) {
				// 色は書かずに深度だけ書き込む
				gl.setColorMask(false, false, false, false);
				gl.setCullMode(0);
				gl.applyState();
				gl.setDepthMask(true);
				drawMaterial(gl, effect);
				gl.setDepthMask(false);
				// モデルを描く
				gl.setColorMask(true, true, true, true);
				drawMaterial(gl, effect);
			} else {
				int cullMode = 2;
				// A positive flags value selects cull mode 0. Type 5 is drawn with colour writes
				// off.
				if (m.flags > 0) {
					cullMode = 0;
				}
				gl.setCullMode(cullMode);
				if (m.type != 5) {
					drawMaterial(gl, effect);
				} else {
					gl.setColorMask(false, false, false, false);
					drawMaterial(gl, effect);
					gl.setColorMask(true, true, true, true);
				}
			}
		}
	}

	/** パーティクルの描画 */
	public void drawParticles(GlRenderer gl, EffectObj effect) {
		// kind adds 2 and index adds 1. For example, kind 1 with index 1 gives 3, which selects
		// "particle31".
		int useAir = effect.kind == 0 ? 0 : 2;
		int useBack = effect.index == 0 ? 0 : 1;
		int particleIndex = useAir + useBack;
		int progId = loadShaderIdSimple(gl, particleProgramNames[particleIndex], effect);
		useProgram(gl, progId);

		// The effect matrix, if present, goes to matrix slot 1.
		Matrix4 am = effect.matrix;
		if (am != null) {
			gl.setMatrix(1, am);
		}

		applyFrameUniforms(gl, effect);

		applyTransform(gl, effect);

		// テクスチャを設定
		bindTextures(gl, effect);

		if (!GlRenderer.hasVertexArrayObject) {
			// 位置
			bindVertexBuffer(gl, effect.frame, 4);
		} else {
			// VAOに頂点座標を設定
			bindVertexArray(gl, effect.elapsed);
		}

		// まとまりごとにuniformへ送って描画
		FloatBuffer vBuff = effect.vertexBuf;
		((Buffer) vBuff).position(effect.life);
		// The layout is a batch count, then for each batch maxi followed by 8+maxi*3 vec4s. For
		// example, maxi 4 uploads 20 vec4s (80 floats) and draws 24 vertices.
		int count = (int) vBuff.get();
		for (int i = 0; i < count; i++) {
			int maxi = (int) vBuff.get();
			int idc = 8 + maxi * 3;
			int next = vBuff.position() + idc * 4;
			gl.uniform4fv(vec4ArrayLocation, idc, vBuff);
			gl.drawArrays(4, 0, maxi * 6);
			((Buffer) vBuff).position(next);
		}
	}

	/** 4頂点を描く */
	public void drawRange(GlRenderer gl, int start, int alignIndex) {
		gl.drawArrays(start, alignIndex, 4);
	}

	/** 頂点を設定して三角形を描く */
	public void drawTriangles(GlRenderer gl, int vertexArray, int vertexBuffer, int count) {
		// No program is chosen here, so the caller must already have made one current.
		if (!GlRenderer.hasVertexArrayObject) {
			bindVertexBuffer(gl, vertexBuffer, 4);
		} else {
			bindVertexArray(gl, vertexArray);
		}
		gl.drawArrays(4, 0, count);
	}

	/** 頂点を設定して三角形を描く（白フラグ対応） */
	public void drawTrianglesWithWhite(GlRenderer gl, int vertexArray, int vertexBuffer, int count) {
		if (!GlRenderer.hasVertexArrayObject) {
			bindVertexBuffer(gl, vertexBuffer, 4);
		} else {
			bindVertexArray(gl, vertexArray);
		}
		// Argument 5 is raised only around this draw, as in drawFont.
		if (GsManager.whiteEnabled) {
			gl.setArg(5, 1, 0, 0, 0);
		}
		gl.drawArrays(4, 0, count);
		if (GsManager.whiteEnabled) {
			gl.setArg(5, 0, 0, 0, 0);
		}
	}

	/** 軌跡の描画 */
	public void drawTrail(GlRenderer gl, EffectObj effect) {
		// A positive colorA[1] selects "trail_t".
		int progId = loadShaderIdSimple(gl, effect.colorA[1] > 0 ? "trail_t" : "trail", effect);
		useProgram(gl, progId);

		applyFrameUniforms(gl, effect);

		applyTransform(gl, effect);

		// With vertex array objects this binds array 0 and enables the attributes directly,
		// because ProgramLocations did not enable them.
		if (GlRenderer.hasVertexArrayObject) {
			bindVertexArray(gl, 0);
			if (coordLocation >= 0) {
				gl.enableVertexAttribArray(coordLocation);
			}
			gl.enableVertexAttribArray(vertexLocation);
		}

		if (gl.hasArgLocation(0)) {
			gl.setArgArray(0, effect.colorA);
		}

		// This unbinds the array buffer so the pointers below read from byteBuf. The records are
		// zeroed so later bind helpers attach buffers again.
		gl.bindBuffer(34962, 0);
		boundVertexBuffer = 0;
		boundCoordBuffer = 0;
		// テクスチャを設定
		bindTextures(gl, effect);

		// Vertices are interleaved at 32 bytes: 4 position floats, then 4 UV floats at byte offset
		// 16. The position is restored so the vertex pointer starts at the first float.
		if (coordLocation >= 0) {
			// 頂点の後半16バイトをUVとして渡す
			int pos = effect.byteBuf.position();
			((Buffer) effect.byteBuf).position(pos + 16);
			gl.vertexAttribPointer(coordLocation, 4, 5126, false, 4 * 8, effect.byteBuf);
			((Buffer) effect.byteBuf).position(pos);
		}
		// 頂点座標（配列から）
		gl.vertexAttribPointer(vertexLocation, 4, 5126, false, 4 * 8, effect.byteBuf);

		gl.drawArrays(5, 0, effect.order);
		// Only the coordinate array is disabled afterwards. The vertex array stays enabled.
		if (GlRenderer.hasVertexArrayObject) {
			if (coordLocation >= 0) {
				gl.disableVertexAttribArray(coordLocation);
			}
		}
	}

	/** 頂点配列から直接描く */
	public void drawStandard(GlRenderer gl, EffectObj effect) {
		DrawState config = ShaderManager.getConfig();

		int progId;
		if (config != null && config.name != null) {
			progId = loadShaderIdSimple(gl, config.name, effect);
			useProgram(gl, progId);

			// シェーダー独自の設定を行う
			config.draw(gl, effect);
		} else {
			progId = loadShaderIdSimple(gl, "standard", effect);
			useProgram(gl, progId);
		}
		applyFrameUniforms(gl, effect);

		// As in drawTrail, array 0 is bound and only the vertex attribute is enabled.
		if (GlRenderer.hasVertexArrayObject) {
			// 明示的に頂点配列は有効化
			bindVertexArray(gl, 0);
			gl.enableVertexAttribArray(vertexLocation);
		}

		// 頂点バッファは明示的に解除
		gl.bindBuffer(34962, 0);

		// Stride 0 means tightly packed 4-component positions read from byteBuf.
		gl.vertexAttribPointer(vertexLocation, 4, 5126, false, 0, effect.byteBuf);
		boundVertexBuffer = 0;

		// テクスチャを設定
		bindTextures(gl, effect);

		if (GsManager.whiteEnabled) {
			gl.setArg(5, 1, 0, 0, 0);
		}
		gl.drawArrays(effect.width, effect.height, effect.order);
		if (GsManager.whiteEnabled) {
			gl.setArg(5, 0, 0, 0, 0);
		}
	}

	/** 図形の描画。別のシェーダーが使われていなければ shape を使う */
	public void drawShape(GlRenderer gl, EffectObj effect, int size) {
		// When the software flag is set, there is no program switch and no buffer unbinding. The
		// pointer and the draw then use whatever is current.
		if (!ShaderManager.getUseSoftware()) {
			int progId = loadShaderIdSimple(gl, "shape", effect);
			useProgram(gl, progId);
			if (GlRenderer.hasVertexArrayObject) {
				bindVertexArray(gl, 0);
				gl.enableVertexAttribArray(vertexLocation);
			}
			gl.bindBuffer(34962, 0);
			boundVertexBuffer = 0;
		}
		gl.vertexAttribPointer(vertexLocation, size, 5126, false, 0, effect.byteBuf);
		gl.drawArrays(effect.width, effect.height, effect.order);
	}

	/** 位置 */
	public void bindVertexBuffer(GlRenderer gl, int vBuffer, int buffSize) {
		// Returns when the id is 0, the program lacks the attribute, or the buffer is already
		// attached. The final 0 is an offset into the bound buffer.
		if (vBuffer == 0 || vertexLocation == -1 || boundVertexBuffer == vBuffer) {
			return;
		}
		gl.bindBuffer(34962, vBuffer);
		gl.vertexAttribPointer(vertexLocation, buffSize, 5126, false, 0, 0);
		boundVertexBuffer = vBuffer;
	}

	/** 座標 */
	public void bindCoordBuffer(GlRenderer gl, int cBuffer, int buffSize) {
		if (cBuffer == 0 || coordLocation == -1 || boundCoordBuffer == cBuffer) {
			return;
		}
		gl.bindBuffer(34962, cBuffer);
		gl.vertexAttribPointer(coordLocation, buffSize, 5126, false, 0, 0);
		boundCoordBuffer = cBuffer;
	}

	/** 法線 */
	public void bindNormalBuffer(GlRenderer gl, int nBuffer) {
		if (nBuffer == 0 || normalLocation == -1 || boundNormalBuffer == nBuffer) {
			return;
		}
		gl.bindBuffer(34962, nBuffer);
		gl.vertexAttribPointer(normalLocation, 3, 5126, false, 0, 0);
		boundNormalBuffer = nBuffer;
	}

	/** タン */
	public void bindTanBuffer(GlRenderer gl, int tBuffer) {
		if (tBuffer == 0 || tanLocation == -1 || boundTanBuffer == tBuffer) {
			return;
		}
		gl.bindBuffer(34962, tBuffer);
		gl.vertexAttribPointer(tanLocation, 4, 5126, false, 0, 0);
		boundTanBuffer = tBuffer;
	}

	/** 色 */
	public void bindColorBuffer(GlRenderer gl, int cBuffer) {
		if (cBuffer == 0 || colorLocation == -1 || boundColorBuffer == cBuffer) {
			return;
		}
		gl.bindBuffer(34962, cBuffer);
		gl.vertexAttribPointer(colorLocation, 4, 5126, false, 0, 0);
		boundColorBuffer = cBuffer;
	}

	/** インデックス */
	public void bindIndexBuffer(GlRenderer gl, int iBuffer) {
		// Unlike the other helpers, id 0 is not skipped, so it is bound when it differs from the
		// record.
		if (boundIndexBuffer != iBuffer) {
			gl.bindBuffer(34963, iBuffer);
			boundIndexBuffer = iBuffer;
		}
	}

	/** ボーン */
	public void bindBoneBuffer(GlRenderer gl, int bBuffer) {
		if (bBuffer == 0 || boneLocation == -1 || boundBoneBuffer == bBuffer) {
			return;
		}
		gl.bindBuffer(34962, bBuffer);
		gl.vertexAttribPointer(boneLocation, 4, 5126, false, 0, 0);
		boundBoneBuffer = bBuffer;
	}

	public void bindVertexArray(GlRenderer gl, int varray) {
		// Only a change of id reaches the renderer.
		if (boundVertexArray != varray) {
			gl.noOp(varray);
			boundVertexArray = varray;
		}
	}

	/** シェーダーが使う属性のバッファが揃っているか確かめる */
	public final void checkVertexData(EffectObj effect) {
		// Each declared attribute is paired with its effect field: frame, frameCount, startFrame,
		// endFrame, loopCount and delay. These match the pairs drawMaterial binds.
		if (vertexLocation != -1 && effect.frame == 0) {
			throw new RuntimeException("Need vertex data");
		}
		if (coordLocation != -1 && effect.frameCount == 0) {
			throw new RuntimeException("Need coord data");
		}
		if (normalLocation != -1 && effect.startFrame == 0) {
			throw new RuntimeException("Need normal data");
		}
		if (tanLocation != -1 && effect.endFrame == 0) {
			throw new RuntimeException("Need tan data");
		}
		if (colorLocation != -1 && effect.loopCount == 0) {
			throw new RuntimeException("Need color data");
		}
		if (boneLocation != -1 && effect.delay == 0) {
			throw new RuntimeException("Need bone data");
		}
	}

	/** バッファのバインド状態を初期化する */
	public void resetBindings() {
		// Only the records are cleared. Nothing already bound is detached.
		boundVertexBuffer = 0;
		boundCoordBuffer = 0;
		boundNormalBuffer = 0;
		boundTanBuffer = 0;
		boundColorBuffer = 0;
		boundBoneBuffer = 0;

		boundIndexBuffer = 0;
		boundVertexArray = -1;
	}

	/** 指定ユニットのテクスチャを外す */
	public void unbindTexture(GlRenderer gl, int unit) {
		// The unit index must be 0 to 7, or the record write fails after the renderer calls.
		gl.activeTexture(33984 + unit);
		gl.bindTexture(3553, 0);
		boundTextures[unit] = 0;
	}

	/** EffectObjのテクスチャを設定 */
	public void bindTextures(GlRenderer gl, EffectObj effect) {
		// A 0 id skips the unit and leaves any earlier texture bound there. Units with no location
		// in the program are skipped as well.
		for (int i = 0; i < 8; i++) {
			int id = effect.indices[i];
			if (id == 0 || boundTextures[i] == id) {
				continue;
			}
			if (!gl.hasTextureLocation(i)) {
				continue;
			}
			gl.activeTexture(33984 + i);
			gl.bindTexture(3553, id);
			boundTextures[i] = id;
			textureBindCount++;
		}
	}

	/** マテリアルのオフセットを丸める
	 * @param param
	 * @param isUV 0-1の範囲で折り返す。偽なら-2～2に制限する
	 * @return */
	public final float clampOffset(float param, boolean isUV) {
		if (isUV) {
			// Java % keeps the sign, so -1.25 gives -0.25 and results lie between -1 and 1, not 0
			// and 1.
			return param % 1;
		}
		if (param < -2) {
			return -2;
		} else if (param > 2) {
			return 2;
		}
		return param;
	}
}
