/*
 * Shows a title-less, full-screen modal dialog with two buttons and passes each press to the
 * Callback given at construction. The confirm button only calls exitListen and leaves the dialog
 * open. The cancel button calls cannelListen and then dismisses the dialog. The callback must be
 * non-null, because onCreate wires both buttons to it.
 */
package platform;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.zenravio.library.R;

public class CrashDialog extends Dialog {

	private Context mContext;

	private Button mConfirm;
	private Button mCancel;

	private Callback mback;

	/**
	 * The dialog uses the R.style.ExitDialog theme unless the three-argument constructor supplies
	 * a different theme.
	 */
	public CrashDialog(Context context, Callback call) {
		super(context, R.style.ExitDialog);

		this.mContext = context;
		mback = call;
	}

	public CrashDialog(Context context, int theme, Callback call) {
		super(context, theme);

		this.mContext = context;
		mback = call;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.crash_dialog);
		this.setCanceledOnTouchOutside(false);

		// Sticky immersive mode hides the status and navigation bars, which reappear only briefly
		// after a swipe.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		mConfirm = (Button) findViewById(R.id.dialog_confirm);
		mCancel = (Button) findViewById(R.id.dialog_cancel);

		mConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mback.exitListen();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mback.cannelListen();
				CrashDialog.this.dismiss();
			}
		});

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public interface Callback {

		public void exitListen();

		public void cannelListen();
	}

}
