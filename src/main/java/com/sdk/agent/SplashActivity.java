/*
 * Launch screen that puts the window into full-screen mode and at once replaces itself with
 * GameActivity. onCreate runs hideNavigationBar, then skipToGame, which starts the game and
 * finishes this activity. A runtime permission path also exists: checkPersissions picks the
 * permissions, checkAndRequestPermissions asks only for those not yet granted under
 * PERMISSON_CODE, and onRequestPermissionsResult moves on to the game whether or not they were
 * granted.
 */
package com.sdk.agent;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.sdk.npc.game.GameActivity;
import com.mellerel.application.MySplashActivity;

import java.util.ArrayList;

public class SplashActivity extends MySplashActivity {

	/**
	 * Ties the permission request to its result callback; onRequestPermissionsResult ignores any
	 * other code.
	 */
	private static final int PERMISSON_CODE = 220190430;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hideNavigationBar();

		skipToGame();
	}

	
	public  void skipToGame()
	{
		Intent intent = new Intent(SplashActivity.this, GameActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back in the game does not
        // return here.
        finish();
	}
	
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		 if (requestCode == PERMISSON_CODE) {

            // Only the first grant result is checked, and both branches call skipToGame, so a
            // refusal never blocks entry to the game.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("sdki", "onRequestPermissionsResult: suc");
                skipToGame();
            } else {
            	//权限没有赋予怎么办
                skipToGame();
            }
        }
	}
   
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
	}

    /**
     * 检查权限。
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPersissions() {

        // Runtime permissions exist from Android 6.0 (M); below that, grants are made at install
        // time and the check passes at once.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_PHONE_STATE);

            return checkAndRequestPermissions(permissions);
        } else {
            return true;
        }
    }
    
    /**
     * 检查与请求权限
     *
     * @param permissions 需要检查的权限列表
     * @return 是否全部获取到权限
     */
    private boolean checkAndRequestPermissions(ArrayList<String> permissions) {
        // 把申请的权限封装成一个新的集合
        ArrayList<String> req_permissions = new ArrayList<>(permissions);

        ArrayList<String> needToAsk_permissions = new ArrayList<>();

        //筛选出未授权的权限
        for (String permission : req_permissions) {
            // Example: with storage granted but READ_PHONE_STATE not, only READ_PHONE_STATE is
            // collected and requested, and false is returned.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needToAsk_permissions.add(permission);
            }
        }
        //判断未授权的权限数是否为0
        if (needToAsk_permissions.size() == 0) {
            return true;
        } else {
            String[] request_permission_array = needToAsk_permissions.toArray(new String[]{});
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ApiModelHelper.requestPermissions(this, request_permission_array, PERMISSON_CODE);
            }
            // False means a request is in flight; the answer arrives later in
            // onRequestPermissionsResult, not here.
            return false;
        }
    }
    
    // 隐藏导航栏
    public void hideNavigationBar() {
    	// From Android 9 (P) the window may extend into the short-edge cutout area; older versions
    	// instead get the immersive flags from getFullScrrenState.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    		WindowManager.LayoutParams lp = getWindow().getAttributes();
    		ApiModelHelper.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    		//LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT=0
    		//LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES=1,
    		//LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER=2
    		getWindow().setAttributes(lp);
        } else {
            int oldvis = getWindow().getDecorView().getSystemUiVisibility();
    		// The flags are written only when they differ, avoiding a redundant system UI update.
    		if (oldvis != getFullScrrenState()) {
    			getWindow().getDecorView().setSystemUiVisibility(getFullScrrenState());
    		}
    	}
    }
    
    public static int getFullScrrenState() {
        //View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        return 5638;
    }
}
