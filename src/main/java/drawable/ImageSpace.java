/*
 * Manages off-screen render targets by name. The six-argument constructor registers a template
 * whose size is read according to sizing. obtain looks the name up in VideoMemory and, on a miss,
 * copies the template into a live instance sized from the screen settings and tracks it. GPU
 * objects are created lazily by createFramebuffer on the first begin, draw, handleEvent or
 * getAttachedTexture. begin binds the target, saves the matrices and pushes a viewport; end
 * restores them and must follow begin with the same active-shader state.
 */
package drawable;

import adapter.GlRenderer;
import common.EffectObj;
import common.EventHandler;
import common.MemoryG;
import common.Toolkit;

import core.HashMap;
import core.Matrix4;

import engine.EngineConfig;
import engine.EngineException;
import engine.GsManager;
import engine.ShaderManager;
import engine.VideoMemory;

import shader.ShaderDrawer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ImageSpace implements MemoryG, EventHandler
{
	/**
	 * Indexed by kind to give the color texture format; kind 2 has format 0 and gets no color
	 * texture.
	 */
	public static final int[] COLOR_FORMATS = new int[]{6408, 6407, 0};
	/**
	 * Bytes per pixel for kinds 0, 1 and 2, used in the memory estimate.
	 */
	public static final int[] CHANNELS = new int[]{4, 3, 0};
	/**
	 * Maps each name to its template; only the six-argument constructor adds entries, and live
	 * copies are never added.
	 */
	public static HashMap registry;
	public static float[] sizeScratch;
	/**
	 * Shared id array for GL generate and delete calls; each helper reads ids[0] before the next
	 * helper overwrites it.
	 */
	public static int[] idScratch;
	/**
	 * Holds one four-vertex quad of (x, y, u, v) floats, 64 bytes, rewritten by each draw.
	 */
	public static ByteBuffer quadBuffer;
	public String name;
	public int depthBuffer;
	public int colorBuffer;
	public int width;
	public int height;
	public int framebuffer;
	/**
	 * Index into COLOR_FORMATS and CHANNELS; mode 0 adds a depth attachment, and sizing chooses
	 * how the copy constructor sizes the target.
	 */
	public int kind;
	public int mode;
	public int sizing;
	public int texture;
	public int memorySize;
	/**
	 * Set by end; after that, begin prints a message instead of creating a framebuffer when none
	 * exists.
	 */
	public boolean invalid;
	/**
	 * True when depth textures are supported and quality is above 0; colorBuffer is then a texture
	 * that detach and attach move off and on the framebuffer.
	 */
	public boolean usesMultisample;
	public int lastFrame;
	/**
	 * Tracks whether colorBuffer is on the framebuffer, so attach and detach act only on a change.
	 */
	public boolean attached;
	public float scaleX;
	public float scaleY;
	/**
	 * Projection and view saved by begin and restored by end.
	 */
	public Matrix4 projection = new Matrix4();
	public Matrix4 modelView = new Matrix4();
	/**
	 * Framebuffer that was bound before begin; end binds it again.
	 */
	public int savedFramebuffer;

	static
	{
		quadBuffer = Toolkit.getNativeBuffer(64);
		registry = new HashMap();
		sizeScratch = new float[2];
		idScratch = new int[2];
	}

	public ImageSpace(String name, int width, int height, int kind, int mode, int sizing)
	{
		this.savedFramebuffer = 0;
		this.invalid = false;
		this.framebuffer = 0;
		this.depthBuffer = 0;
		this.colorBuffer = 0;
		this.texture = 0;
		this.scaleX = 1.0F;
		this.scaleY = 1.0F;
		this.width = width;
		this.height = height;
		this.kind = kind;
		this.mode = mode;
		this.sizing = sizing;
		this.name = name;
		registry.put(name, this);
	}

	public ImageSpace(ImageSpace template)
	{
		int limited = 0;
		this.savedFramebuffer = 0;
		this.invalid = false;
		this.framebuffer = 0;
		this.depthBuffer = 0;
		this.colorBuffer = 0;
		this.texture = 0;
		this.scaleX = 1.0F;
		this.scaleY = 1.0F;
		// When resolution is below 1, the real screen size is capped to the configured screen size
		// and sizing 0 uses scale 1.
		if(GsManager.getResolution() < 1)
		{
			limited = 1;
		}

		int width = EngineConfig.readInt("RealScreenW");
		int height = EngineConfig.readInt("RealScreenH");
		int screenWidth = EngineConfig.readInt("ScreenW");
		int screenHeight = EngineConfig.readInt("ScreenH");
		if(limited != 0)
		{
			width = Math.min(width, screenWidth);
		}

		if(limited != 0)
		{
			height = Math.min(height, screenHeight);
		}

		int sizing = template.sizing;
		if(sizing != 0)
		{
			if(sizing != 1)
			{
				if(sizing == 2)
				{
					// Example: a real screen 1281 wide with template width 4 gives 1281 / 4 =
					// 320.25, roundUpEven gives 322, and scaleX becomes 320.25 / 322 ≈ 0.995.
					this.scaleX = (float)width / (float)template.width;
					width = this.roundUpEven(this.scaleX);
					this.scaleX /= (float)width;
					this.scaleY = (float)height / (float)template.height;
					height = this.roundUpEven(this.scaleY);
					this.scaleY /= (float)height;
				}
			}
			else
			{
				// Sizing 1 uses the template's pixel size unchanged.
				width = template.width;
				height = template.height;
			}
		}
		else
		{
			float scale;
			if(limited != 0)
			{
				scale = 1.0F;
			}
			else
			{
				scale = GsManager.getScale();
			}

			// Sizing 0 multiplies the template size by the global scale and rounds up to an even
			// number.
			width = this.roundUpEven((float)template.width * scale);
			if(limited == 0)
			{
				scale = GsManager.getScale();
			}
			else
			{
				scale = 1.0F;
			}

			height = this.roundUpEven((float)template.height * scale);
		}

		this.width = width;
		this.height = height;
		this.kind = template.kind;
		this.mode = template.mode;
		this.sizing = template.sizing;
		this.name = template.name;
		int pixels = width * height;
		// For example, kind 1 at 640×360 gives 3 * 230400 = 691200 bytes, plus 921600 for depth
		// when mode is 0, for 1612800 in all.
		this.memorySize = CHANNELS[this.kind] * pixels;
		// "screen" is never charged for depth.
		if(!this.name.equals("screen"))
		{
			if(this.mode == 0)
			{
				this.memorySize += pixels * 4;
			}
		}
	}

	public void attach(GlRenderer renderer)
	{
		// Reattaches colorBuffer at the depth-stencil or depth attachment point, then restores the
		// framebuffer that was bound before.
		if(this.usesMultisample && this.colorBuffer != 0 && !this.attached)
		{
			int previous = renderer.bindFramebuffer(36160, this.framebuffer);
			renderer.framebufferTexture2D(36160, GsManager.hasPackedDepthStencil() ? 33306 : 36096, 3553, this.colorBuffer, 0);
			renderer.bindFramebuffer(36160, previous);
			this.attached = true;
		}
	}

	/**
	 * Creates the depth attachment as a texture so it can later be sampled. It must run while this
	 * framebuffer is bound, since it attaches to the current framebuffer; the previous texture
	 * binding is restored.
	 */
	public final int createAttachedTexture(GlRenderer renderer, boolean packedDepthStencil)
	{
		int[] ids = idScratch;
		renderer.genTextures(1, ids, 0);
		int previous = renderer.bindTexture(3553, ids[0]);
		renderer.texParameterf(3553, 10242, 33071.0F);
		renderer.texParameterf(3553, 10243, 33071.0F);
		renderer.texParameterf(3553, 10241, 9729.0F);
		renderer.texParameterf(3553, 10240, 9729.0F);
		if(packedDepthStencil)
		{
			renderer.texImage2D(3553, 0, 34041, this.width, this.height, 0, 34041, 34042, null);
			renderer.framebufferTexture2D(36160, 33306, 3553, ids[0], 0);
		}
		else
		{
			renderer.texImage2D(3553, 0, 6402, this.width, this.height, 0, 6402, 5123, null);
			renderer.framebufferTexture2D(36160, 36096, 3553, ids[0], 0);
		}

		renderer.bindTexture(3553, previous);
		this.attached = true;
		return ids[0];
	}

	/**
	 * Separate depth renderbuffer, used only for "screen" when packed depth-stencil is
	 * unavailable.
	 */
	public final int createDepthBuffer(GlRenderer renderer)
	{
		int[] ids = idScratch;
		renderer.genRenderbuffers(1, ids, 0);
		renderer.bindRenderbuffer(36161, ids[0]);
		renderer.renderbufferStorage(36161, 36168, this.width, this.height);
		renderer.framebufferRenderbuffer(36160, 36128, 36161, ids[0]);
		return ids[0];
	}

	/**
	 * Renderbuffer alternative to createAttachedTexture; it leaves the renderbuffer binding
	 * changed.
	 */
	public final int createRenderbuffer(GlRenderer renderer, boolean packedDepthStencil)
	{
		int[] ids = idScratch;
		renderer.genRenderbuffers(1, ids, 0);
		renderer.bindRenderbuffer(36161, ids[0]);
		if(packedDepthStencil)
		{
			renderer.renderbufferStorage(36161, 35056, this.width, this.height);
			renderer.framebufferRenderbuffer(36160, 33306, 36161, ids[0]);
		}
		else
		{
			renderer.renderbufferStorage(36161, 33190, this.width, this.height);
			renderer.framebufferRenderbuffer(36160, 36096, 36161, ids[0]);
		}

		return ids[0];
	}

	/**
	 * The framebuffer is generated and bound first because every helper attaches to whatever
	 * framebuffer is bound; the previous binding is restored at the end.
	 */
	public final void createFramebuffer(GlRenderer renderer)
	{
		int[] ids = idScratch;
		renderer.genFramebuffers(1, ids, 0);
		this.framebuffer = ids[0];
		int previous = renderer.bindFramebuffer(36160, this.framebuffer);
		// Kind 2 gets no color texture, so texture stays 0.
		if(this.kind != 2)
		{
			this.texture = this.createTexture(renderer);
		}

		boolean packed = GsManager.hasPackedDepthStencil();
		boolean multisample;
		if(GsManager.hasDepthTexture() && GsManager.getQuality() > 0)
		{
			multisample = true;
		}
		else
		{
			multisample = false;
		}

		this.usesMultisample = multisample;
		// Only mode 0 gets a depth attachment.
		if(this.mode == 0)
		{
			if(multisample)
			{
				this.colorBuffer = this.createAttachedTexture(renderer, packed);
			}
			else
			{
				this.colorBuffer = this.createRenderbuffer(renderer, packed);
			}

			if(!packed)
			{
				if(this.name.equals("screen"))
				{
					this.depthBuffer = this.createDepthBuffer(renderer);
				}
			}
		}

		renderer.bindFramebuffer(36160, previous);
	}

	/**
	 * Allocates an empty color texture of this size in the kind's format, attaches it to the bound
	 * framebuffer and restores the previous texture binding.
	 */
	public final int createTexture(GlRenderer renderer)
	{
		int[] ids = idScratch;
		renderer.genTextures(1, ids, 0);
		int previous = renderer.bindTexture(3553, ids[0]);
		renderer.texParameterf(3553, 10242, 33071.0F);
		renderer.texParameterf(3553, 10243, 33071.0F);
		renderer.texParameterf(3553, 10241, 9729.0F);
		renderer.texParameterf(3553, 10240, 9729.0F);
		int format = COLOR_FORMATS[this.kind];
		renderer.texImage2D(3553, 0, format, this.width, this.height, 0, format, 5121, null);
		renderer.framebufferTexture2D(36160, 36064, 3553, ids[0], 0);
		renderer.bindTexture(3553, previous);
		return ids[0];
	}

	/**
	 * The name is the cache key; equals and hashCode treat a name String like a space with that
	 * name.
	 */
	public static ImageSpace obtain(String name)
	{
		ImageSpace space = (ImageSpace)VideoMemory.touch(name);
		if(space == null)
		{
			ImageSpace template = (ImageSpace)registry.get(name);
			if(template == null)
			{
				// Names that were never registered throw; initDefaults registers the built-in
				// ones.
				throw new EngineException("Space undefined " + name);
			}

			space = new ImageSpace(template);
			VideoMemory.track(space);
		}

		// Stamped on each obtain, so isDiscardable stays false until the frame tick advances.
		space.lastFrame = GsManager.getFrameTick();
		return space;
	}

	public static void initDefaults()
	{
		// With sizing 2 the screen size is divided by these numbers: "screen" is full size, post2
		// and posta are half, post4 and postb a quarter, post8 and postc an eighth. Only "screen"
		// and postE use mode 0.
		new ImageSpace("screen", 1, 1, 0, 0, 2);
		new ImageSpace("postE", 2, 2, 1, 0, 2);
		new ImageSpace("post2", 2, 2, 1, 1, 2);
		new ImageSpace("posta", 2, 2, 1, 1, 2);
		new ImageSpace("post4", 4, 4, 1, 1, 2);
		new ImageSpace("postb", 4, 4, 1, 1, 2);
		new ImageSpace("post8", 8, 8, 1, 1, 2);
		new ImageSpace("postc", 8, 8, 1, 1, 2);
	}

	public boolean isSized()
	{
		boolean sized;
		if(this.sizing == 2)
		{
			sized = true;
		}
		else
		{
			sized = false;
		}

		return sized;
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public void render(GlRenderer renderer)
	{
	}

	/**
	 * For example, 7.2 becomes ceil(3.6) = 4, then 8; an even 8.0 stays 8.
	 */
	public final int roundUpEven(float value)
	{
		return (int)Math.ceil((double)(value / 2.0F)) * 2;
	}

	/**
	 * Takes colorBuffer off the framebuffer so it can be bound as a texture; begin puts it back
	 * through attach.
	 */
	public void detach(GlRenderer renderer)
	{
		if(this.usesMultisample && this.colorBuffer != 0 && this.attached)
		{
			int previous = renderer.bindFramebuffer(36160, this.framebuffer);
			renderer.framebufferTexture2D(36160, GsManager.hasPackedDepthStencil() ? 33306 : 36096, 3553, 0, 0);
			renderer.bindFramebuffer(36160, previous);
			this.attached = false;
		}
	}

	/**
	 * Returns 0 when depth is not kept in a texture.
	 */
	public int getAttachedTexture(GlRenderer renderer)
	{
		if(this.framebuffer == 0)
		{
			this.createFramebuffer(renderer);
		}

		if(this.usesMultisample)
		{
			this.detach(renderer);
			return this.colorBuffer;
		}

		return 0;
	}

	public static void clearAll()
	{
		// Evicts the live copy of each registered name; templates stay in registry so obtain can
		// rebuild them.
		HashMap.Iterator iterator = registry.keys();

		while(iterator.hasNext())
		{
			VideoMemory.evictObject((String)iterator.next());
		}

	}

	@Override
	public void dispose()
	{
		if(this.memorySize != 0)
		{
			this.memorySize = 0;
		}

	}

	@Override
	public void dispose(GlRenderer renderer)
	{
		int framebuffer = this.framebuffer;
		if(framebuffer == 0)
		{
			return;
		}

		int[] ids = idScratch;
		ids[0] = framebuffer;
		renderer.deleteFramebuffers(1, ids, 0);
		// Without multisample, colorBuffer is a renderbuffer; otherwise it is a texture. GL
		// ignores zero names in delete calls, so unused slots have no effect.
		if(!this.usesMultisample)
		{
			ids[0] = this.depthBuffer;
			ids[1] = this.colorBuffer;
			renderer.deleteRenderbuffers(2, ids, 0);
			ids[0] = this.texture;
			renderer.deleteTextures(1, ids, 0);
		}
		else
		{
			ids[0] = this.texture;
			ids[1] = this.colorBuffer;
			renderer.deleteTextures(2, ids, 0);
			ids[0] = this.depthBuffer;
			renderer.deleteRenderbuffers(1, ids, 0);
		}

		// Zeroed ids let the next call that checks framebuffer rebuild the objects.
		this.framebuffer = 0;
		this.depthBuffer = 0;
		this.colorBuffer = 0;
		this.texture = 0;
	}

	@Override
	public boolean equals(Object other)
	{
		// Matches another space or a plain String by name, consistent with hashCode being the
		// name's hash.
		boolean isString = other instanceof String;
		boolean matched = true;
		boolean result;
		if(isString)
		{
			// Names are compared as text.
			if(this.name.equals((String)other))
			{
				result = matched;
			}
			else
			{
				result = false;
			}
		}
		else if(other instanceof ImageSpace)
		{
			if(this.name.equals(((ImageSpace)other).name))
			{
				result = matched;
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	public int getHeight()
	{
		return this.height;
	}

	@Override
	public int getMemory()
	{
		return this.memorySize;
	}

	public int getWidth()
	{
		return this.width;
	}

	@Override
	public int hashCode()
	{
		return this.name.hashCode();
	}

	@Override
	public String toString()
	{
		return "ImageSpace " + this.name;
	}

	@Override
	public boolean isDiscardable()
	{
		return this.lastFrame < GsManager.getFrameTick();
	}

	public int getKind()
	{
		return this.kind;
	}

	public String getName()
	{
		return this.name;
	}

	public float getScaleX()
	{
		return this.scaleX;
	}

	public float getScaleY()
	{
		return this.scaleY;
	}

	@Override
	public int handleEvent(GlRenderer renderer)
	{
		// Returns the color texture, creating the framebuffer first; the result is 0 for kind 2.
		if(this.framebuffer == 0)
		{
			this.createFramebuffer(renderer);
		}

		return this.texture;
	}

	public void draw(GlRenderer renderer, int x, int y, int regionWidth, int regionHeight)
	{
		// A space whose memorySize is 0, as after dispose(), draws nothing.
		if(this.memorySize != 0)
		{
			ShaderDrawer device = ShaderManager.getShaderDevice();
			if(this.framebuffer == 0)
			{
				this.createFramebuffer(renderer);
			}

			float vTop = 1.0F;
			float uRight;
			float uLeft;
			float bottomEdge;
			float rightEdge;
			float vBottom;
			// The region is given in pixels with y measured from the top, and v is measured from
			// the bottom. For example, a 1280×720 target with region x 100, y 50, 200×100 gives
			// uLeft 0.078, uRight 0.234, vTop 670/720 ≈ 0.931 and vBottom 570/720 ≈ 0.792.
			if(regionWidth > 0 && regionHeight > 0)
			{
				float invWidth = 1.0F / (float)this.width;
				float invHeight = 1.0F / (float)this.height;
				// The quad extends down from the origin into negative y.
				bottomEdge = (float)(-regionHeight);
				rightEdge = (float)regionWidth;
				int flippedY = this.height - y;
				uRight = (float)(regionWidth + x) * invWidth;
				vBottom = (float)(flippedY - regionHeight) * invHeight;
				uLeft = (float)x * invWidth;
				vTop = (float)flippedY * invHeight;
			}
			else
			{
				// A non-positive region size draws the whole texture at full size.
				bottomEdge = (float)(-this.height);
				rightEdge = (float)this.width;
				uLeft = 0.0F;
				uRight = 1.0F;
				vBottom = 0.0F;
			}

			ByteBuffer buffer = quadBuffer;
			((Buffer)buffer).clear();
			// Vertex order is top-left, bottom-left, bottom-right, top-right, with four floats
			// each.
			buffer.putFloat(0.0F);
			buffer.putFloat(0.0F);
			buffer.putFloat(uLeft);
			buffer.putFloat(vTop);
			buffer.putFloat(0.0F);
			buffer.putFloat(bottomEdge);
			buffer.putFloat(uLeft);
			buffer.putFloat(vBottom);
			buffer.putFloat(rightEdge);
			buffer.putFloat(bottomEdge);
			buffer.putFloat(uRight);
			buffer.putFloat(vBottom);
			buffer.putFloat(rightEdge);
			buffer.putFloat(0.0F);
			buffer.putFloat(uRight);
			buffer.putFloat(vTop);
			((Buffer)buffer).flip();
			EffectObj effect = EffectObj.obtain();
			// Kind 2 has no color texture, so the detached colorBuffer texture is drawn instead.
			if(this.texture != 0)
			{
				effect.indices[0] = this.texture;
			}
			else
			{
				effect.indices[0] = this.getAttachedTexture(renderer);
			}

			effect.width = 6;
			effect.byteBuf = quadBuffer;
			effect.height = 0;
			effect.order = 4;
			float[] size = sizeScratch;
			effect.texCoords = size;
			size[0] = (float)this.width;
			size[1] = (float)this.height;
			device.drawStandard(renderer, effect);
		}

	}

	public void begin(GlRenderer renderer)
	{
		boolean bindOwn;
		// With no active shader, "screen" renders into the framebuffer that is already bound;
		// every other space binds its own.
		if(ShaderManager.getActiveShader() <= 0 && this.name.equals("screen"))
		{
			bindOwn = false;
		}
		else
		{
			bindOwn = true;
		}

		if(this.framebuffer == 0 && bindOwn)
		{
			if(this.invalid)
			{
				System.out.println("Invalid image space " + this.name);
			}
			else
			{
				this.createFramebuffer(renderer);
			}
		}

		this.projection.fromMatrix(renderer.getProjection());
		this.modelView.fromMatrix(renderer.getView());
		if(bindOwn)
		{
			// bindFramebuffer returns the previous binding, which end binds again.
			this.savedFramebuffer = renderer.bindFramebuffer(36160, this.framebuffer);
			// The depth texture goes back on after getAttachedTexture may have taken it off.
			this.attach(renderer);
		}

		// The viewport covers the whole target; end calls popState after this push.
		renderer.pushViewport(0, 0, this.width, this.height);
	}

	public void end(GlRenderer renderer)
	{
		boolean bindOwn;
		// This is recomputed here, so the active shader must give the same answer as in begin, or
		// the saved framebuffer is not restored.
		if(ShaderManager.getActiveShader() <= 0 && this.name.equals("screen"))
		{
			bindOwn = false;
		}
		else
		{
			bindOwn = true;
		}

		if(bindOwn)
		{
			renderer.bindFramebuffer(36160, this.savedFramebuffer);
			// Marks the target as rendered; see invalid.
			this.invalid = true;
		}

		renderer.popState();
		renderer.setProjection(this.projection);
		renderer.setView(this.modelView);
	}
}
