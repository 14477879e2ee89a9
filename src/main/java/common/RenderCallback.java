/*
 * Hook that receives the renderer; RenderPipeline.renderAll calls each registered one before
 * drawing the screen layers.
 */
package common;

import adapter.GlRenderer;

public interface RenderCallback
{
	public void render( GlRenderer renderer );
}
