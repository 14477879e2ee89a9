/*
 * Shows a URL in a JavaScript-enabled WebView inside a vertical layout, with an optional title bar
 * above it whose exit button closes the dialog. The static setDimensions call sets the screen
 * margins and the title flag for every instance, and onCreate reads them. DialogWebViewClient
 * handles each navigation: two payment result paths close the dialog, and weixin, alipays, mailto
 * and tel links go to the system through an Intent. Every other URL is loaded again in the view
 * with a Referer header taken from CAConstants.
 */
package platform;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenravio.library.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import platform.datatracking.CAConstants;
import platform.datatracking.LogUtil;

public class WebDialog extends Dialog {

	static final String DISPLAY_STRING = "touch";
	static final int BLUE = 0xFF6d84b4;
	static final int MARGIN = 1;
	static final int PADDING = 1;
	/**
	 * These are margins in dp, subtracted from the display size. For example, 80 dp at density 2.0
	 * removes 160 px.
	 */
	static float[] DIMENSIONS_DIFF_LANDSCAPE = { 80.0f, 80.0f };
	static float[] DIMENSIONS_DIFF_PORTRAIT = { 80.0f, 80.0f };
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	static String TAG = "SdkInvoker";

	public static boolean showTitile = true;

	public Context context;

	final Map extraHeaders = new HashMap();

	/**
	 * Expects at least four String elements: index 1 is the width margin, index 2 is the height
	 * margin, and index 3 is the title flag, while index 0 is ignored. With fewer than four
	 * elements nothing changes, and non-numeric sizes throw NumberFormatException.
	 */
	public static void setDimensions(Object[] objects) {

		if (objects.length < 4) {
			return;
		}

		LogUtil.debug(TAG, Arrays.toString(objects));
		int width = Integer.parseInt((String) objects[1]);
		int height = Integer.parseInt((String) objects[2]);
		// Both orientations get the same pair, so rotation does not change the margins.
		DIMENSIONS_DIFF_LANDSCAPE = new float[] { width, height };
		DIMENSIONS_DIFF_PORTRAIT = new float[] { width, height };
		showTitile = Boolean.parseBoolean((String) objects[3]);

	}

	private String mUrl;

	private LinearLayout mContent;
	private TextView mTitle;

	private WebView mWebView;
	private ProgressDialog mSpinner;

	public WebDialog(Context context, String url) {
		super(context, CommonTool.getID(context, "panda0_web_dialog", "style"));
		LogUtil.debug(TAG,
				"" + CommonTool.getID(context, "panda0_web_dialog", "style"));
		this.context = context;
		mUrl = url;
		// The header value is whatever CAConstants holds when the dialog is built, so initParams
		// must run first, or the value is null.
		extraHeaders.put("Referer", CAConstants.URL_Pay_wxh5_Referer);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(CommonTool.getString(getContext(),
				"panda0_web_loading"));

		mContent = new LinearLayout(getContext());
		final int ori = getContext().getResources().getConfiguration().orientation;
		mContent.setOrientation(LinearLayout.VERTICAL);

		// Read at creation time, so setDimensions must run before the dialog is shown.
		if (showTitile) {
			setUpTitle();
		}
		setUpWebView();

		// The window is sized in pixels. For a 1920 px width, an 80 dp margin and density 2.0, the
		// margin is (int)(160 + 0.5) = 160 and the width is 1760.
		final Display display = getWindow().getWindowManager()
				.getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		final float[] dimensions = ori == Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE
				: DIMENSIONS_DIFF_PORTRAIT;
		addContentView(mContent, new LinearLayout.LayoutParams(
				display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
				display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
	}

	private void setUpTitle() {
		View webDialogTitle = LayoutInflater.from(getContext()).inflate(
				R.layout.npc_sdk_webdialog_title, null);
		ImageView btnExit = (ImageView) webDialogTitle
				.findViewById(R.id.iamge_webdialog_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebDialog.this.dismiss();
			}
		});
		// The title is added before the WebView, so it sits above the page in the vertical layout.
		mContent.addView(webDialogTitle);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		// The client is attached before loadUrl, so redirects of the first page also pass through
		// shouldOverrideUrlLoading.
		mWebView.setWebViewClient(new DialogWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		System.out.println(" mURL = " + mUrl);

		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);

		mWebView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewDetachedFromWindow(View arg0) {

			}

			@Override
			public void onViewAttachedToWindow(View arg0) {

			}
		});
	}

	private class DialogWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.info(TAG, url);
			if (url == null) {
				return false;
			}
			// This path must end the URL, while the next check accepts the path anywhere in the
			// URL, query strings included.
			if (url.endsWith("Static/Platform/V1/AliPay/RM.php")) {
				WebDialog.this.dismiss();
				return true;
			}

			if (url.contains("Static/Platform/V1/AliPay/RW.php")) {
				WebDialog.this.dismiss();
				return true;
			}

			LogUtil.info(TAG, "web view url:" + url);
			try {
				// If no app handles the scheme, startActivity throws, and the catch returns false
				// so that the WebView tries the URL itself.
				if (url.startsWith("weixin://")
						|| url.startsWith("alipays://")
						|| url.startsWith("mailto:")
						|| url.startsWith("tel:")) {
					// Intent是android开发中组件通信的类

					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));

					context.startActivity(intent);// 跳转到activity
					WebDialog.this.dismiss();

					return true;
				}
			} catch (Exception e) {
				return false;
			}

			// Reloads with extraHeaders, so each in-page navigation carries the Referer header.
			view.loadUrl(url, extraHeaders);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtil.info(TAG, "onReceivedError:" + errorCode + " "
					+ description + " " + failingUrl);
			// Any load error closes the whole dialog rather than showing an error page.
			WebDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtil.info(TAG, "webview onPageStarted");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The loading spinner is dismissed each time a page finishes loading.
			mSpinner.dismiss();
		}

	}

}
