/*
 * Holds agent, channel, appid, payUrl and build values that an optional JSON file can override.
 * initGameMsg only runs setInsideTest, which reads the file from the game's external-storage
 * folder found by getGambaseDir. The setters can also fill these fields, and every getter returns
 * null until one of these paths sets it.
 */
package platform.sdk.model;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

import platform.Platform;
import platform.datatracking.LogUtil;

public class SetGameMsg {

    private String agent;
    private String channel;
    private String appid;
    private String payUrl;
    private String build;

    public SetGameMsg() {
    }

    public String getAgent() {
        return agent;
    }
    public String getChannel(){
        return channel;
    }
    public String getAppid(){
        return appid;
    }
    public String getPayUrl(){
        return payUrl;
    }
    public String getBuild() {
        return build;
    }

    public void initGameMsg(){
        setInsideTest();
    }

    public void setInsideTest(){
        try{
            // getGambaseDir already ends in "/", so the file sits at patch/testNw under that
            // folder.
            String testPath = getGambaseDir()+"/patch/testNw";
            File file = new File(testPath);
            // With no file present, the fields stay as they were and nothing is logged.
            if(!file.exists()){
                return;
            }
            FileInputStream fis = new FileInputStream(testPath);
            byte[] b = new byte[fis.available()];
            fis.read(b);
            fis.close();
            String testMsg = new String(b);
            JSONObject jsonObject = new JSONObject(testMsg);
            // JSONObject.get throws when a key is absent. Fields assigned before that key keep
            // their new values. Appending "" turns numbers into text, so 1001 becomes "1001".
            agent = jsonObject.get("agent")+"";
            channel = jsonObject.get("channel")+"";
            appid = jsonObject.get("appid")+"";
            payUrl = jsonObject.get("payUrl")+"";
            build = jsonObject.get("build")+"";
            LogUtil.info("SdkInvoker", "test:"+testMsg);
        }catch(Exception e){
            // A read error, bad JSON and a missing key all end here with the same log line.
            Log.i("SdkInvoker", "test 不存在");
        }
    }

    /**
     *  获取sd卡下的gambase目录路径
     **/
    public String getGambaseDir(){
        // Looks up the string resource named app_name_en at runtime, so that resource must exist
        // in the app package.
        String assetsFolderName =  Platform.activity.getString(Platform.activity.getResources().getIdentifier("app_name_en", "string", Platform.activity.getPackageName()));
        // Apps targeting below API 23 use a folder at the root of shared external storage. Newer
        // targets use the app-specific external files directory, which getExternalFilesDir creates
        // if needed.
        return Platform.activity.getApplicationInfo().targetSdkVersion < 23 ?
                Environment.getExternalStorageDirectory() + "/" + assetsFolderName + "/" :
                Platform.activity.getExternalFilesDir(assetsFolderName).getAbsolutePath() + "/";
    }


    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }
    public void setAppid(String appid) {
        this.appid = appid;
    }
}
