/*
 * Checks three dialogs under Robolectric without a real screen. The crash and exit dialogs are
 * each shown and driven through their confirm and cancel buttons, and their callbacks write into
 * one shared StringBuilder, so a single string shows the order of every answer across both
 * dialogs. The web dialog is checked through the WebView found by walking its window's view tree.
 * From that WebView the Robolectric shadow gives the last loaded URL and the WebViewClient.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.zenravio.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.sdk.ExitDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	/** Confirm only tells the callback; cancel tells it and closes the dialog. */
	@Test
	public void crashAndExitDialogButtonsAnswer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StringBuilder calls = new StringBuilder();
		assertButtonsAnswer(new CrashDialog(activity, new CrashDialog.Callback() {
			public void exitListen() { calls.append("exit "); }
			public void cannelListen() { calls.append("cancel "); }
		}));
		assertButtonsAnswer(new ExitDialog(activity, new ExitDialog.Callback() {
			public void exitListen() { calls.append("exit "); }
			public void cannelListen() { calls.append("cancel"); }
		}));
		// ExitDialog's cancel appends no trailing space, so the expected string ends in "cancel".
		// It holds one confirm and one cancel from each dialog, in call order.
		assertEquals("exit cancel exit cancel", calls.toString());
	}

	/**
	 * Confirm must leave the dialog open and cancel must dismiss it. The caller checks what the
	 * callbacks did through its builder.
	 */
	private static void assertButtonsAnswer(Dialog dialog) {
		dialog.show();
		((Button) dialog.findViewById(R.id.dialog_confirm)).performClick();
		assertTrue(dialog.isShowing());
		((Button) dialog.findViewById(R.id.dialog_cancel)).performClick();
		assertFalse(dialog.isShowing());
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// A leaf view is not a ViewGroup, so the loop never runs and null comes back. Among
		// children, the first match in depth-first order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The web dialog loads its URL; its close button and the pay result page close it. */
	@Test
	public void webDialogLoadsUrlAndCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebDialog dialog = new WebDialog(activity, "http://127.0.0.1:8601/pay?order=1");
		dialog.show();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		assertEquals("http://127.0.0.1:8601/pay?order=1", shadowOf(web).getLastLoadedUrl());
		dialog.findViewById(R.id.iamge_webdialog_exit).performClick();
		assertFalse(dialog.isShowing());

		dialog.show();
		// Reopening the dialog keeps the WebView found earlier. The client must take over the
		// RM.php result page (true) and close the dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8601/Static/Platform/V1/AliPay/RM.php"));
		assertFalse(dialog.isShowing());
	}
}
