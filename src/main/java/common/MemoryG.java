/*
 * A MemoryC whose disposal can be given a GlRenderer.
 */
package common;

import adapter.GlRenderer;

public interface MemoryG extends MemoryC {
	public void dispose(GlRenderer renderer);
}
