/*
 * Declares host-side operations: named callbacks, event notifications carrying text and
 * coordinates, flags and string properties, texture uploads from raw pixel bytes, a readiness
 * check and release.
 */
package adapter;

public interface AdaHost {
	public boolean invokeCallback(String name,
								  Object args,
								  Object callback);

	public boolean isReady();
	public void notifyEvent(String name,
							String data,
							int x,
							int y);

	public String getPlatformName();
	public void release();
	public void setFlag(String name, boolean flag);
	public void setProperty(String property,String value);
	public void uploadTexture(String type,
							  int width,
							  int height,
							  byte[] pxData);
}
