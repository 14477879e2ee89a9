/*
 * Drawing backend contract: setup calls for mode, state, color, texture and font, calls to draw
 * glyphs or ids at positions between begin and end, then flush and destroy.
 */
package adapter;

public interface Renderer {
	public void setMode(int mode);

	public void setTexture(GlRenderer texture);

	public void setColor(float r, float g, float b);

	public void drawGlyph(int codepoint, float x, float y);

	public void drawAt(int id, float x, float y);
	
	public void moveTo(int id, float x, float y);

	public void setFont(GlRenderer fontId);

	public void setState(int state);

	public boolean isReady();

	public void begin();

	public void end();
	
	public int getCount();
	
	public void flush();
	
	public void destroy();
}
