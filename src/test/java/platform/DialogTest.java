package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

import com.zenravio.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	/** Confirm only tells the callback; cancel tells it and closes the dialog. */
	@Test
	public void crashDialogButtonsAnswer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StringBuilder calls = new StringBuilder();
		Dialog dialog = new CrashDialog(activity, new CrashDialog.Callback() {
			public void exitListen() { calls.append("exit "); }
			public void cannelListen() { calls.append("cancel"); }
		});
		dialog.show();
		((Button) dialog.findViewById(R.id.dialog_confirm)).performClick();
		assertTrue(dialog.isShowing());
		((Button) dialog.findViewById(R.id.dialog_cancel)).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("exit cancel", calls.toString());
	}
}
