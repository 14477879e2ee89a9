/*
 * Shows a full-screen, immersive two-button dialog built from the close_video_dialog layout and
 * reports the user's choice through its Callback. The caller passes the Callback when constructing
 * the dialog. onCreate hides the title, status bar and navigation bar, inflates the layout and
 * wires both buttons to the Callback. Confirm only calls exitListen and leaves the dialog on
 * screen, so closing it is up to the callback. Cancel calls cannelListen and then dismisses the
 * dialog.
 */
package platform.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.zenravio.library.R;

import platform.datatracking.LogUtil;

public class CloseVideDialog extends Dialog {
    private Context mContext;
    private Button mConfirm;
    private Button mCancel;
    /**
     * Receiver of both button events; it is dereferenced on every click, so a null callback makes
     * either button throw.
     */
    private CloseVideDialog.Callback mback;

    public CloseVideDialog(Context context,CloseVideDialog.Callback mback) {
        super(context, R.style.ExitDialog);
        this.mContext = context;
        this.mback=mback;

    }

    public CloseVideDialog(Context context, int themeResId,CloseVideDialog.Callback mback) {
        super(context, themeResId);
        this.mContext = context;
        this.mback=mback;

    }
    /**
     * 加载布局
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This has to stay below the requestWindowFeature call, because Android rejects window
        // feature requests once content has been added.
        setContentView(R.layout.close_video_dialog);
        //点击外部不消失
        setCanceledOnTouchOutside(false);
        View dview = this.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;//隐藏导航栏和状态栏
        // With IMMERSIVE_STICKY, a swipe shows the bars only briefly and they hide again without
        // these flags being set a second time.
        dview.setSystemUiVisibility(uiOptions);
        LogUtil.debug("SdkInvoker","SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE");


        //注册事件
        mConfirm = (Button) findViewById(R.id.dialog_confirm);
        mCancel = (Button) findViewById(R.id.dialog_cancel);

        // Confirm does not dismiss; the dialog stays visible until the callback closes it.
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mback.exitListen();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mback.cannelListen();
                dismiss();//提示框消失
            }
        });
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    public interface Callback{
        void exitListen();
        void cannelListen();
    }
}
