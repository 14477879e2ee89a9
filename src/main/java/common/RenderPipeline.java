/*
 * Owns fixed pools of render commands, draw states, four-float arrays and material definitions,
 * plus 24 render queues and a 512 KiB native buffer, and hands items out through cursors. reset()
 * starts a frame: it rewinds every cursor except the command ring's, empties the queues, points
 * the first six at the "screen" image and clears the hooks. Further queues come from allocLayer,
 * each bound to a named framebuffer. renderAll then sets the base renderer state, runs the hooks
 * and draws queues 0 to 5 through drawLayer, which clears the target as the queue requires before
 * the queue renders itself.
 */
package common;

import adapter.GlRenderer;

import core.HashMap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class RenderPipeline
{
	/**
	 * Set once the first queue whose size is below 6 has cleared the target; reset() clears it so
	 * the next frame clears again.
	 */
	public boolean firstPassDone;
	/**
	 * Its alpha works as a request: a non-zero value makes the next first pass clear with this
	 * color, and the alpha then drops to 0.
	 */
	public float[] clearColor;
	/**
	 * Ring of 1024 commands; nodeCursor wraps around and reset() does not rewind it.
	 */
	public RenderCommand[] commands;
	public DrawState[] slots;
	public float[][] vectorPool;
	public MaterialDef[] vertexPools;
	public HashMap hooks;
	public RenderQueue[] layers;
	public int layerCount;
	public ByteBuffer byteBuffer;
	public FloatBuffer floatBuffer;
	/**
	 * Offset in floats into the shared native buffer, shared by sliceFloats and sliceBytes.
	 */
	public int floatOffset;
	public int vertexCursor;
	public int matrixCursor;
	public int itemCursor;
	public int nodeCursor;

	public RenderPipeline()
	{
		this.clearColor = new float[]
		{
			0.0f, 0.0f, 0.0f, 1.0f
		};
		this.commands = new RenderCommand[ 1024 ];
		this.slots = new DrawState[ 128 ];
		this.vectorPool = new float[ 512 ][];
		this.vertexPools = new MaterialDef[ 512 ];
		this.hooks = new core.HashMap();
		this.layers = new RenderQueue[ 24 ];
		this.layerCount = 0;
		// Each pool reports a fixed estimate per element to GsMMC before it is filled.
		engine.GsMMC.applyMemory( this.commands.length * 196 );

		for ( int i = 0; i < this.commands.length; i++ )
			this.commands[ i ] = new RenderCommand();

		engine.GsMMC.applyMemory( this.slots.length * 128 );

		for ( int i = 0; i < this.slots.length; i++ )
			this.slots[ i ] = new DrawState();

		engine.GsMMC.applyMemory( this.vectorPool.length * 16 );

		for ( int i = 0; i < this.vectorPool.length; i++ )
			this.vectorPool[ i ] = new float[ 4 ];

		engine.GsMMC.applyMemory( this.vertexPools.length * 160 );

		for ( int i = 0; i < this.vertexPools.length; i++ )
			this.vertexPools[ i ] = new MaterialDef();

		// 524288 bytes hold 131072 floats, shared by all slices taken between resets.
		this.byteBuffer = Toolkit.getNativeBuffer( 524288 );
		engine.GsMMC.applyMemory( this.byteBuffer.capacity() );
		this.floatBuffer = this.byteBuffer.asFloatBuffer();

		for ( int i = 0; i < 24; i++ )
			this.layers[ i ] = new RenderQueue( i );
	}

	public RenderQueue allocLayer( String framebufferName )
	{
		drawable.ImageSpace framebuffer = drawable.ImageSpace.obtain( framebufferName );
		// After reset() layerCount is 6, so the first call returns queue 6; at most 18 such calls
		// fit before the next reset.
		RenderQueue queue = this.layers[ this.layerCount++ ];
		queue.framebuffer = framebuffer;
		return queue;
	}

	public FloatBuffer sliceFloats( int count )
	{
		( (Buffer) this.floatBuffer ).position( this.floatOffset );
		this.floatOffset += count;
		return this.floatBuffer;
	}

	public MaterialDef nextVertexPool()
	{
		// vertexPools, vectorPool and slots do not wrap: between resets at most 512, 512 and 128
		// items can be taken from them.
		return this.vertexPools[ this.vertexCursor++ ];
	}

	public RenderCommand nextCommand()
	{
		RenderCommand cmd = this.commands[ this.nodeCursor++ ];
		// Only these three references are cleared; other fields keep their values from earlier
		// use, so callers set every field they read.
		cmd.payload = null;
		cmd.tag = null;
		cmd.userData = null;

		// After the 1024th handout the ring starts over at command 0 and reuses the oldest
		// command.
		if ( this.nodeCursor >= this.commands.length )
			this.nodeCursor = 0;

		return cmd;
	}

	public void resetCommands()
	{
		// Drops the object references in every command so the pool does not keep images, meshes or
		// text reachable.
		for ( int i = 0; i < this.commands.length; i++ )
			this.commands[ i ].clearRefs();
	}

	public void reset()
	{
		this.floatOffset = 0;
		this.vertexCursor = 0;
		this.matrixCursor = 0;
		this.itemCursor = 0;
		drawable.ImageSpace screenImage = drawable.ImageSpace.obtain( "screen" );

		for ( int i = 0; i < 24; i++ )
		{
			this.layers[ i ].reset();

			// Only the first six queues are rebound here; higher ones get a framebuffer again from
			// allocLayer.
			if ( i < 6 )
				this.layers[ i ].framebuffer = screenImage;
		}

		this.layerCount = 6;
		this.hooks.clear();
		this.firstPassDone = false;
	}

	public RenderQueue selectLayer( int slot, int sortKey )
	{
		RenderQueue layer = this.layers[ slot ];
		layer.groupKey = sortKey;
		return layer;
	}

	public float[] nextMatrix()
	{
		return this.vectorPool[ this.matrixCursor++ ];
	}

	public ByteBuffer sliceBytes( int byteCount )
	{
		// Rounds up to whole floats so slices stay 4-byte aligned: 10 bytes advance floatOffset by
		// 3, and the byte position is floatOffset * 4.
		int floatCount = (int) Math.ceil( ( (float) byteCount / 4.0f ) );
		( (Buffer) this.byteBuffer ).position( this.floatOffset * 4 );
		this.floatOffset += floatCount;
		return this.byteBuffer;
	}

	public DrawState nextSlot()
	{
		DrawState state = this.slots[ this.itemCursor++ ];
		state.reset();
		return state;
	}

	public void drawLayer( GlRenderer renderer, RenderQueue layer, int clearMode )
	{
		// Empty queues are skipped, except layer 1, which the check below decides on.
		if ( layer.commands.size() < 1 && layer.layer != 1 )
			return;

		if ( layer.layer == 1 )
		{
			// Layer 1 needs a depth texture and is skipped while whiteEnabled is set.
			if ( !engine.GsManager.hasDepthTexture() || engine.GsManager.whiteEnabled )
				return;
		}

		drawable.ImageSpace framebuffer = layer.framebuffer;

		// A framebuffer that reports zero memory is not drawn.
		if ( framebuffer.getMemory() == 0 )
			return;

		framebuffer.begin( renderer );

		if ( layer.size < 6 )
		{
			if ( !this.firstPassDone )
			{
				// The first such queue of a frame clears with bits 17664 when a clear color was
				// requested or whiteEnabled is set, otherwise with 1280; later queues without
				// ortho reset the blend mode and clear with 256 only.
				int clearBits = 17664;

				if ( this.clearColor[ 3 ] != 0.0f || engine.GsManager.whiteEnabled )
				{
					// The alpha is forced to 1 for this clear.
					renderer.clearColor( this.clearColor[ 0 ], this.clearColor[ 1 ], this.clearColor[ 2 ], 1.0f );
					this.clearColor[ 3 ] = 0.0f;
				}
				else
					clearBits = 1280;

				renderer.setColor( engine.RenderState.whiteColor );
				renderer.clear( clearBits );
				this.firstPassDone = true;
			}
			else if ( !layer.usesOrtho )
			{
				renderer.setBlendMode( 0 );
				renderer.applyState();
				renderer.clear( 256 );
			}
		}
		else if ( clearMode != -1 )
		{
			// Other queues clear by clearMode: 0 is transparent black, 1 transparent white, 2
			// opaque black and 3 opaque white. Other values clear nothing, and -1 clears with 256
			// only.
			switch ( clearMode )
			{
				case 0:
					renderer.clearColor( 0.0f, 0.0f, 0.0f, 0.0f );
					renderer.clear( 17664 );
					break;

				case 1:
					renderer.clearColor( 1, 1, 1, 0.0f );
					renderer.clear( 17664 );
					break;

				case 2:
					renderer.clearColor( 0.0f, 0.0f, 0.0f, 1.0f );
					renderer.clear( 17664 );
					break;

				case 3:
					renderer.clearColor( 1, 1, 1, 1 );
					renderer.clear( 17664 );
			}
		}
		else
			renderer.clear( 256 );

		if ( layer.layer == 1 )
		{
			// Layer 1 draws inside a scissor inset 4 pixels on each side; the cap is turned off
			// again after the framebuffer ends.
			renderer.enableCap( 3089 );
			renderer.setScissor( 4, 4, layer.framebuffer.getWidth() - 8, layer.framebuffer.getHeight() - 8 );
		}

		layer.render( renderer, this );
		framebuffer.end( renderer );

		if ( layer.layer == 1 )
			renderer.disableCap( 3089 );
	}

	public void renderAll( GlRenderer renderer )
	{
		renderer.setBlendMode( 0 );
		renderer.setCullMode( 0 );
		renderer.setDepthMode( 1 );
		renderer.disableCap( 3042 );
		renderer.enableCap( 2929 );
		renderer.setDepthMask( true );
		renderer.disableCap( 2884 );

		if ( this.hooks.size() > 0 )
		{
			// Hooks run after the base state above is set and before the shader device reset and
			// applyState.
			core.HashMap.Iterator it = this.hooks.values();

			while ( it.hasNext() )
				( (RenderCallback) it.next() ).render( renderer );
		}

		engine.ShaderManager.getShaderDevice().resetState();
		renderer.applyState();

		// This loop draws only queues 0 to 5, each with clearMode 0.
		for ( int i = 0; i < 6; i++ )
			this.drawLayer( renderer, this.layers[ i ], 0 );

		engine.RenderState.clearResourceUploaded();
	}
}
