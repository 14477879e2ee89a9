/*
 * Activity opened after a crash that at once shows a CrashDialog with two choices. Cancel finishes
 * and kills the process. The other choice works out the game's storage directory from the
 * app_name_en resource and the target SDK, deletes the downloaded patch folders and files under
 * it, and then exits. If any deletion fails, it first shows an alert with the directory path and
 * exits only when that alert is confirmed.
 */
package com.zenravio.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import npc.sdk.crasher.LogUtil;

import platform.CrashDialog;
import platform.sdk.FileManager4;

public class CrashHandlerActivity extends Activity {
    String TAG = "SdkInvoker";
    /**
     * Set inside exitListen, and also shown to the user in the failure alert.
     */
    String gameBaseDir;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        showDialog();
    }

    private void showDialog() {
        LogUtil.Info(TAG, "开始进入崩溃activity2");
        new CrashDialog(CrashHandlerActivity.this, new CrashDialog.Callback() {
            @Override
            public void cannelListen() {
                finish();
                // finish alone would leave the process running; exit ends it so no crashed state
                // lingers.
                System.exit(0);
            }
            @Override
            public void exitListen() {
                // The string resource is looked up by name at runtime; if it is absent,
                // getIdentifier returns 0 and getString throws.
                String gameName = getString(getResources().getIdentifier("app_name_en", "string", getPackageName()));
                int targetSdkVersion = getApplicationInfo().targetSdkVersion;
                // Below API 23 the folder sits at the external storage root, otherwise in the
                // app-specific external files directory; either way the path ends in "/".
                if (targetSdkVersion < 23) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Environment.getExternalStorageDirectory());
                    sb.append("/");
                    sb.append(gameName);
                    sb.append("/");
                    gameBaseDir = sb.toString();
                } else {
                    gameBaseDir = getExternalFilesDir(gameName).getAbsolutePath() + "/";
                }
                Log.i(TAG, gameBaseDir);
                // Every deletion runs regardless of earlier results because the results are
                // combined only afterwards.
                boolean isVersionDeleted = FileManager4.deleteDirs(gameBaseDir + "/version");
                boolean isOutDirDeleted = FileManager4.deleteDirs(gameBaseDir + "/out/");

                // 把所有的文件补丁都删除
                boolean isAstcDirDeleted = FileManager4.deleteDirs(gameBaseDir + "/astc/");
                boolean isCommonDirDeleted = FileManager4.deleteDirs(gameBaseDir + "/common/");

                boolean isJsonDeleted = FileManager4.deleteDirs(gameBaseDir + "/version.json");
                boolean isPlistDeleted = FileManager4.deleteDirs(gameBaseDir + "/plist");

                // Only the first two deletion results are logged.
                Log.i(TAG, "deleteOutDir :" + isVersionDeleted + "\n deleteOutDir:" + isOutDirDeleted);


                // All six deletions must report true; any single false sends the user to the
                // alert.
                boolean deleteOK = isVersionDeleted && isOutDirDeleted && isJsonDeleted && isPlistDeleted && isAstcDirDeleted && isCommonDirDeleted;
                if (!deleteOK) {
                    // The process stays alive until OK is pressed so the user can read the path
                    // and delete it by hand.
                    new AlertDialog.Builder(CrashHandlerActivity.this).setTitle("温馨提示").setMessage("删除补丁失败请前往储存卡删除该目录：" +
                            gameBaseDir).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            System.exit(0);
                        }
                    }).show();
                } else {
                    Log.i(TAG, "delete success");
                    finish();
                    System.exit(0);
                }


            }
        }).show();
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
