/*
 * Base class that each SDK adapter extends; the host calls it for activity lifecycle events,
 * account, payment and role events, and free-form commands. appAttachBaseContext and appOnCreate
 * store the activity and Platform in public fields, so subclass code that reads those fields
 * depends on both calls having happened. Lifecycle hooks, onRegister and doAction_cover have empty
 * defaults, and the rest are abstract.
 */
package platform.sdk;

import android.app.Activity;
import android.content.Intent;

import platform.Platform;
import platform.sdk.model.NPCPayInfo;
import platform.sdk.model.NPCRoleInfo;

public abstract class SdkInterface {

    public static final String TAG = "SdkInvoker";
    public Platform platform;
    public Activity activity;


    //初始化
    public abstract void Initialize(Object[] platformData);

    public void onRegister(Object[] data){};

    //重新初始化
    public abstract void reInitialize();

    public void appAttachBaseContext(Activity act)
    {
        activity = act;
    }

    public void appOnCreate(final Platform platform)
    {
        this.platform = platform;
    }

    public void onCreate() {
    };
    public void onRestart() {
    };
    public void onStart() {
    };
    public void onResume() {
    };
    public void onPause() {
    };

    public void onNewIntent(Intent intent){
    };

    public void onWindowFocusChanged(boolean hasFocus){
    };

    public void onStop() {
    };
    public void onDestroy() {
    };
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    };




    public abstract String[] getGlobalVarStr(PackInitializeConfig builder,String app_id, String app_key);

    public abstract void login();

    public abstract void logout();

    public abstract void switchAccount();

    /**
     * Takes an NPCExitListener, whose two callbacks separate a result with an int code from one
     * without.
     */
    public abstract void exit(NPCExitListener listener);


    public abstract void onBackPressed();


    public abstract void submitGameInfo(NPCRoleInfo roleInfo);

    public abstract void pay(NPCPayInfo payInfo);

    public abstract void onCreateRole(NPCRoleInfo roleInfo);

    public abstract void onLevelUP(NPCRoleInfo roleInfo);

    public abstract void RoleNameChange(Object[] args);


    public abstract void CreateRole(Object[] args);

    public abstract void GuidEnd(Object[] args);



    public abstract void SetPlatfromExtra(Object[] clientGameData);

    public abstract void SelectService(Object[] args);



    public  abstract void doAction(String command, Object[] data);

    /**
     * The default acts on no command and returns false for every one.
     */
    public boolean doAction_cover(String command, Object[] data)
    {
        return false;
    }



}
