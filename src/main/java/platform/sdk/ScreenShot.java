/*
 * Captures the screen through MediaProjection in two steps. First, startShotScrenn asks for
 * capture permission with request code 22, and screenShot or screenShot2 take that request's
 * resultCode and data. Both create an ImageReader the size of the default display, mirror the
 * screen into it, wait about 100 ms and copy the newest frame into a Bitmap cropped to the frame
 * size. screenShot does this in a posted Runnable and writes a JPEG, while screenShot2 blocks and
 * returns the Bitmap. The manager, projection and last image are static fields, so startShotScrenn
 * must run first and all captures share them.
 */
package platform.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import platform.Platform;

//先保存到手机的文件夹
public class ScreenShot {
    static String TAG = "SdkInvoker";
	/**
	 * Request code given to startActivityForResult; a result arriving with this code belongs to
	 * the capture permission request.
	 */
	public static final int EVENT_SCREENSHOT = 22;

	private static String imgPath;
	private static String imgName;
	private static MediaProjectionManager mediaProjectionManager;
	private static MediaProjection mediaProjection;
    /**
     * Last acquired frame, shared by both capture methods and closed in their finally blocks.
     */
    private static Image image;

    public static void startShotScrenn(Activity activity, String name)
	{
		imgName = name;
		// Stores the JPEG file name that screenShot uses and keeps the manager for the later
		// getMediaProjection call.
		mediaProjectionManager =(MediaProjectionManager)activity.getApplication().getSystemService(Activity.MEDIA_PROJECTION_SERVICE);
		Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
		activity.startActivityForResult(captureIntent, EVENT_SCREENSHOT);
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void screenShot(int requestCode,int resultCode,Intent data, final Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		// Sized to the display in pixels, RGBA_8888, with up to two buffered images.
		final ImageReader imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
		// Throws NullPointerException if mediaProjectionManager is still null, which happens when
		// startShotScrenn wasn't called first.
		mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
		final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", screenWidth,screenHeight,metrics.densityDpi,DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				imageReader.getSurface(), null,null);
		// A Handler created here posts to this thread's Looper, so the capture runs on the calling
		// thread after 100 ms, which gives the mirror time to deliver a frame.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@SuppressLint("SdCardPath")
			@Override
			public void run() {
				try
				{
					// acquireLatestImage returns null when no frame has arrived yet, and then
					// nothing is saved.
					image = imageReader.acquireLatestImage();

					if (image != null)
					{
						Image.Plane[] planes = image.getPlanes();
						ByteBuffer buffer = planes[0].getBuffer();
						int width = image.getWidth();
						int height = image.getHeight();
						Log.e("dev0914", "image width=" + width + ", height=" + height);

						int pixelStride = planes[0].getPixelStride();
						int rowStride = planes[0].getRowStride();

						// Rows can be padded beyond the image width. With width 1080, pixelStride
						// 4 and rowStride 4352, rowPadding is 32 bytes, so the bitmap is 1088
						// pixels wide to match the buffer layout. The next step crops it back to
						// 1080.
						int rowPadding = rowStride - pixelStride * width;
						Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);

						bitmap.copyPixelsFromBuffer(buffer);

						Bitmap realBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

                        if (realBitmap != null) {
                            Log.e(TAG, "屏幕截图成功!");
                            // Returns early when external storage isn't mounted; the finally block
                            // still releases the capture resources.
                            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                return;
                            }

                            String gamePath = Platform._this.gameBaseDir;
                            File file = new File(gamePath);
                            if (!file.exists()) {
                                //创建文件夹
                                file.mkdirs();
                            }
                            Log.i(TAG, "file:" + file);
                            // The name from startShotScrenn is used as given, with no extension
                            // added, and an existing file of that name is overwritten.
                            FileOutputStream out = new FileOutputStream(file + "/" + imgName);
                            try {
                                realBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }

						realBitmap.recycle();
					}
				}
				catch (Exception e)
				{
				    Log.e(TAG,"截图出现异常："+e.toString());
				}
				finally {
					// Runs on every path and releases the image, reader, virtual display and
					// projection, so a later capture needs a new projection from
					// getMediaProjection.
					if (image != null) {
						image.close();
					}
					if(imageReader!=null)
					{
						imageReader.close();
					}
					if (virtualDisplay != null)
					{
						virtualDisplay.release();
					}
					imageReader.setOnImageAvailableListener(null,null);
					mediaProjection.stop();
				}
			}
		}, 100);
	}

	/**
	 * Turns on the decor view's drawing cache and returns that cache. It covers only this app's
	 * window and needs no projection permission.
	 */
	public static Bitmap captureScreenWindow(){
        Platform.activity.getWindow().getDecorView().setDrawingCacheEnabled(true);

		return Platform.activity.getWindow().getDecorView().getDrawingCache();
	}

    /**
     * Same capture as screenShot, but synchronous: it sleeps 100 ms on the calling thread and
     * writes nothing to disk. It returns the cropped bitmap, or null when no frame was ready or an
     * exception occurred.
     */
    public static Bitmap screenShot2(int requestCode,int resultCode,Intent data, final Activity activity)
    {
        Bitmap realBitmap = null;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		final ImageReader imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
		mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
		final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", screenWidth,screenHeight,metrics.densityDpi,DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				imageReader.getSurface(), null,null);

		try
		{
			// As in screenShot, the mirror needs a moment to render its first frame.
			Thread.sleep(100);
			image = imageReader.acquireLatestImage();

			if (image != null)
			{
				Image.Plane[] planes = image.getPlanes();
				ByteBuffer buffer = planes[0].getBuffer();
				int width = image.getWidth();
				int height = image.getHeight();
				Log.e("dev0914", "image width=" + width + ", height=" + height);

				int pixelStride = planes[0].getPixelStride();
				int rowStride = planes[0].getRowStride();

				int rowPadding = rowStride - pixelStride * width;
				Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);

				bitmap.copyPixelsFromBuffer(buffer);

				realBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
			}
                }
                catch (Exception e)
                {
                    Log.e(TAG,"截图出现异常："+e.toString());
                    // The finally block runs before this null is returned.
                    return null;
                }
                finally {
                    if (image != null) {
                        image.close();
                    }
                    if(imageReader!=null)
                    {
                        imageReader.close();
                    }
                    if (virtualDisplay != null)
                    {
                        virtualDisplay.release();
                    }
                    imageReader.setOnImageAvailableListener(null,null);
                    mediaProjection.stop();
                }
                return realBitmap;
	}


}
