/*
 * Holds an image name with either a use count or drawing settings (smoothing, scale and layer);
 * loadImage passes the name to GsImage.load.
 */
package drawable;

import engine.GsImage;

public final class ImageRef
{
	public int count;
	public String name;
	public float scale;
	public boolean smooth;
	public int layer;

	public ImageRef(String name, boolean smooth, float scale, int layer)
	{
		this.name = name;
		this.smooth = smooth;
		this.layer = layer;
		this.scale = scale;
	}

	public GsImage loadImage()
	{
		return GsImage.load(this.name);
	}

	public ImageRef(String name, int count)
	{
		this.name = name;
		this.count = count;
	}

	@Override
	public String toString()
	{
		return "Image " + this.name + " : " + this.count;
	}
}
