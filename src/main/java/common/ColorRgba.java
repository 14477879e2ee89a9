/*
 * Holds a color as four floats in 0..1, filled either from 0..255 channels plus an alpha
 * percentage, or from a packed integer whose top byte is ignored, so packed colors are always
 * fully opaque.
 */
package common;

public final class ColorRgba
{
	public float red;
	public float green;
	public float blue;
	public float alpha;

	public ColorRgba( int packedColor )
	{
		this.setArgb( packedColor );
	}

	public void setRgba( int red, int green, int blue, int alphaPercent )
	{
		this.red = red / 255.0f;
		this.green = green / 255.0f;
		this.blue = blue / 255.0f;
		this.alpha = alphaPercent / 100.0f;
	}

	public void setArgb( int packedColor )
	{
		int red = packedColor >>> 16 & 0xFF;
		int green = packedColor >>> 8 & 0xFF;
		int blue = packedColor & 0xFF;
		this.setRgba( red, green, blue, 100 );
	}
}
