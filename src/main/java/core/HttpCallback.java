package core;

/**
 * What a download tells as it goes.
 */
public interface HttpCallback {
	public void onProgress(int received, int total);

	public void onFail();

	public void onSuccess(byte[] data);
}
