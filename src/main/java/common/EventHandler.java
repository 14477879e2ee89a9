/*
 * Declares a render callback that handles events through a renderer, returns an int, and reports
 * whether it is enabled.
 */
package common;

import adapter.GlRenderer;

public interface EventHandler extends RenderCallback {
   int handleEvent(GlRenderer renderer);

   boolean isEnabled();
}
