/*
 * Connects the game platform's SDK interface to the SuperHelper SDK for login, payment, logout,
 * exit and role reporting, and to GMHelper for its in-game stores. Activity lifecycle events are
 * forwarded to SuperHelper, while doAction_cover routes named string actions to small handlers and
 * returns false for names it does not know. Startup success needs two steps: onCreate runs
 * SDKInit, and Initialize then completes the handshake. Login stores the SDK uid and the server
 * and role calls store server and role fields, which pay and submitRoleinfo read later. The logout
 * listener registered at creation restarts the game, and logout and account switching rely on that
 * restart to return to sign-in.
 */
package com.sdk.agent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qipa.gmsupersdk.base.GMHelper;
import com.qipa.gmsupersdk.constant.FunctionType;
import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.GameInforListen;
import com.mellerel.common.listen.LoginListen;
import com.mellerel.common.listen.LogoutGameListen;
import com.mellerel.common.listen.LogoutListen;
import com.mellerel.common.listen.PayListen;
import com.mellerel.presenter.SuperHelper;

import java.util.Iterator;

import org.json.JSONObject;

import platform.Platform;
import platform.datatracking.DeviceInfo;
import platform.sdk.NPCExitListener;
import platform.sdk.PackInitializeConfig;
import platform.sdk.SdkInterface;
import platform.sdk.model.NPCPayInfo;
import platform.sdk.model.NPCRoleInfo;

/**
 * Bridges the platform SDK interface to SuperHelper and GMHelper. Each action marks platform as
 * Doing, puts any output in platform.result and then sets Success or Fail.
 */
public class Agent_impl extends SdkInterface implements IThinkinkDataInterface {

	/**
	 * Holds args[0] of the setGoogleProductId action; isSetGoogleProductid records that a value
	 * was given.
	 */
	String initGoogleProductId ;
	String agent;
	String channel;

	/**
	 * Action names that doAction_cover compares case-insensitively; deviceInfo matches the
	 * "SDK_getLogData" action rather than a device field.
	 */
	final String deviceInfo = "SDK_getLogData";
	final String share = "ShareToWX";
	final String showServicer = "ShowServicer";
	final String userCenter = "UserCenter";
	final String channelID = "ChannelId";
	final String OaId = "OaId";
	final String AaId = "AaId";
	final String VaId = "VaId";
	final String AnId = "AnId";
	final String AccountId = "AccountId";
	final String DistinctId = "DistinctId";
	final String SDKUUID = "SdkUuid";
	final String ExtendId = "ExtendId";
	final String GameLogin = "GameLogin";
	final String isShowUserCenter = "isShowUserCenter";
	final String currentChannel = "CurrentChannel";
	final String SetProductId = "SetProductId"; //修改产品id

	final String SdkUid = "SdkUid";   //获取当前uid
	final String OpenLoginFailCount = "OpenLoginFailCount";
	final String setGoogleProductId = "setGoogleProductId";
	boolean isSetGoogleProductid = false;

	boolean isGameLogin = false;

	/**
	 * m_idfa, m_idfv and m_position_id are copied as they are into SDK_getLogData's output, and
	 * m_account_id and m_distinctId back getSDKAccountId and getSDKDistinctId.
	 */
	String m_idfa = "";
	String m_idfv = "";
	String m_position_id = "0";
	String m_account_id = "";
	String m_distinctId = "";
	/**
	 * game_init and sdk_init are the two halves of the startup handshake; initSuccess reports
	 * success only when both are true and then clears both.
	 */
	boolean game_init = false;
	/**
	 * super_user_id from the last successful login, empty until then; it is returned by the SdkUid
	 * action and appended to each pay remark.
	 */
	String sdk_uid = "";
	boolean sdk_init = false;
	/**
	 * isOpenLoginFail and loginFailNum are both written by isOpenLoginFailCount from the same
	 * args[0].
	 */
	String isOpenLoginFail = "false";
	int loginFailNum = 3;

	/**
	 * Server and role state written by SelectService, CreateRole, onCreateRole, submitGameInfo and
	 * onLevelUP, and read by pay and submitRoleinfo; until a call stores them, these defaults are
	 * sent, such as VIP 1 and power "1000".
	 */
	String server_id = "";
	String server_name = "";
	String role_id = "";
	String role_name = "";
	String role_lev = "";
	String role_creatRole = "";
	int role_vip = 1;
	String role_lingshi = "0";
	String role_zhanli = "1000";
	/**
	 * isReStartGame is set by submitGameInfo and isSeleServer by SelectService.
	 */
	boolean isReStartGame = false;
	boolean isSeleServer = false;


	/**
	 * Both helpers are initialised with the activity before setSdkNotify, so the listener
	 * registration and every later SuperHelper.geApi() call come after SuperHelper.init.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		/** SDK 初始化 */
		SuperHelper.init(activity);
		GMHelper.init(activity);
		// SDKInit must run here before the platform calls Initialize, because initSuccess is only
		// invoked from Initialize and would otherwise never see both flags true.
		SDKInit();
		setSdkNotify();
	}

	/**
	 * onDestroy, onRestart, onStart, onStop, onResume and onPause each call the base class first
	 * and then forward the event to the matching SuperHelper activity_ hook.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		SuperHelper.geApi().activity_destroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		SuperHelper.geApi().activity_restart();
	}

	@Override
	public void onStart() {
		super.onStart();
		SuperHelper.geApi().activity_start();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		SuperHelper.geApi().activity_stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		SuperHelper.geApi().activity_resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		SuperHelper.geApi().activity_pause();
	}

	@Override
	public void onRegister(Object[] obj) {
		super.onRegister(obj);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}


/**
 * @param agent : Sdk代码
 * @param channel : 渠道代码
 * @return : 初始化的全局变量列表
 */
	@Override
	public String[] getGlobalVarStr(PackInitializeConfig theApp, String agent, String channel) {
		this.agent = agent;
		this.channel = channel;
		theApp.addArgsFromArray(Platform._this.getGlobalvar());
		/** 此函数为必须要设置项 */
		theApp.setAgent(this.agent);
		theApp.setChannel(this.channel);
		// 是否在正常退出时，让渠道判断（如果有此需求请设为 true）
		theApp.AppWillCheckExit(true);
		// 是否为支付需要服务器上下单（如果需要走服务器上下单则设为true）
		theApp.AppNeedPayOrder(false);
		Log.i("android", "VERSION" + "----" + DeviceInfo.getSystemVersion(activity));
		// Quality is declared as Number "0" only below API level 26; for example, a device on API
		// 25 gets it and one on API 26 does not.
		if (Build.VERSION.SDK_INT < 26 ) {
			theApp.addGlobalVar("Quality", "Number", "0");
		}
		theApp.addGlobalVar("NPC_SDK","Boolean","false");
		theApp.addGlobalVar("HadLoginCacel","Boolean","false");
		theApp.addGlobalVar("Outline","Boolean","false");
		theApp.addGlobalVar("DownloadInitialResource", "Boolean","false");

		return theApp.toArray();
	}

	/**
	 * @param args : 业务回执事务
	 */
	@Override
	public void Initialize(Object[] args) {
		platform.setStateDoing();

		game_init = true;
		initSuccess();
	}

	/**
	 * Clearing both flags after success means a second Initialize reports success only after
	 * SDKInit has set sdk_init again.
	 */
	private void initSuccess(){
		if (game_init && sdk_init){
			platform.setStateSuccess();
			sdk_init = false;
			game_init = false;
		}
	}

	@Override
	public void reInitialize() {
	}

	@Override
	public boolean doAction_cover(String action, Object[] args) {
		if (deviceInfo.equalsIgnoreCase(action)) {
			SDK_getLogData();
			return true;
		}

		if (action.equalsIgnoreCase(share)) {
			ShareToWX(args);
			return true;
		}
		if (action.equalsIgnoreCase(showServicer)) {
			showServicer();
			return true;
		}
		if (action.equalsIgnoreCase(userCenter)) {
			userCenter();
			return true;
		}
		if (action.equalsIgnoreCase(OaId)) {
			OaId();
			return true;
		}
		if (action.equalsIgnoreCase(AccountId)) {
			AccountId();
			return true;
		}
		if (action.equalsIgnoreCase(AnId)) {
			AnId();
			return true;
		}
		if (action.equalsIgnoreCase(DistinctId)) {
			DistinctId();
			return true;
		}
		if (action.equalsIgnoreCase(channelID)) {
			channelID();
			return true;
		}
		if (action.equalsIgnoreCase(SDKUUID)) {
			SDKUUID();
			return true;
		}
		if (action.equalsIgnoreCase(VaId)) {
			VaId();
			return true;
		}
		if (action.equalsIgnoreCase(AaId)) {
			// AaId and ExtendId read args[0], so args needs at least one element; a null element
			// becomes the text "null".
			AaId(String.valueOf(args[0]));
			return true;
		}
		if (action.equalsIgnoreCase(ExtendId)) {
			ExtendId(String.valueOf(args[0]));
			return true;
		}
		if (action.equalsIgnoreCase(GameLogin)) {
			GameLogin(action,args);
			return true;
		}
		if (action.equalsIgnoreCase(isShowUserCenter)){
			isShowUserCenter(action,args);
			return  true;
		}
		if(action.equalsIgnoreCase(currentChannel)){
			CurrentChannel(action,args);
			return  true;
		}
		if(action.equalsIgnoreCase(SdkUid)){
			SdkUid();
			return  true;
		}
		if(action.equalsIgnoreCase(OpenLoginFailCount)){
			isOpenLoginFailCount(args);
			return true;
		}
		if (action.equalsIgnoreCase("QuickLogin")){
			QuickLogin(args);
			return true;
		}
		if(action.equalsIgnoreCase("GetOtherOpenId")){
			GetOtherOpenId(args);
			return true;
		}
		if(action.equalsIgnoreCase("ShowKeFU")){
			ShowKeFU(args);
			return true;
		}
		if(action.equalsIgnoreCase(setGoogleProductId)){
			setGoogleProductId(args);
			return true;
		}
		if(action.equalsIgnoreCase("floatingWindow")){
			floatingWindow(args);
			return true;
		}
		if(action.equalsIgnoreCase("shareFb")){
			Share(args);
			return true;
		}
		if(action.equalsIgnoreCase("getLocalLanguageCode")){
			getLocalLanguageCode(args);
			return true;
		}
		if(action.equalsIgnoreCase("accoutBind")){
			guestBind(args);
			return true;
		}
		if(action.equalsIgnoreCase("isGuest")){
			isGuest(args);
			return true;
		}
		if(action.equalsIgnoreCase("gameReview")){
			gameReview(args);
			return true;
		}
		if(action.equalsIgnoreCase("fbLike")){
			fbLike(args);
			return true;
		}
		if(action.equalsIgnoreCase("thinkdataLogin")){

			thinkdataLogin(args);
			return true;
		}
		if(action.equalsIgnoreCase("thinkdataReport")){
			thinkdataReport(args);
			return true;
		}
		if(action.equalsIgnoreCase("thinkdataCusReport")){

			thinkdataCusReport(args);
			return  true;
		}

		if(action.equalsIgnoreCase("thinkingdataLogout")){

			thinkingdataLogout(args);
			return true;
		}

		if (action.equalsIgnoreCase("setRegion")){
			SetRegion(args);
			return true;
		}

		if(action.equalsIgnoreCase("HistoryAccount")){
			HistoryAccount(args);
			return true;
		}

		if(action.equalsIgnoreCase("setSdkProductId")){
			setSdkProductId(args);
			return true;
		}

		if(action.equalsIgnoreCase("OpenThirdShop")){
			OpenThirdShop(args);
			return true;
		}
		return false;
	}

	/**
	 * Maps args[0] to a store type with a case-sensitive switch: "ResourcesStore" and
	 * "SuperDiscount" pick those types and any other value, including "null", opens GMStore. The
	 * platform state is not changed here and the callback is empty.
	 */
	private void OpenThirdShop(Object[] args) {
		String type = String.valueOf(args[0]);
		FunctionType functionType = FunctionType.GMStore;
		switch (type){
			case "ResourcesStore":
				functionType = FunctionType.ResourcesStore;
				break;
			case "SuperDiscount":
				functionType = FunctionType.SuperDiscount;
				break;
		}
		GMHelper.geApi().openGMStore(functionType, activity, () -> {
		});

	}

	private void HistoryAccount(Object[] args) {
		platform.setStateDoing();
	}

	/**
	 * Fails only when args is null; an empty array still reports success.
	 */
	private void SetRegion(Object[] args){
		platform.setStateDoing();
		if (args == null){
			platform.setStateFail();
			return;
		}
		platform.setStateSuccess();
	}

	private void thinkingdataLogout(Object[] args){

		platform.setStateDoing();
		platform.setStateSuccess();

	}
	private void thinkdataCusReport(Object[] args){
		reportThinkingData(args);
	}

	/**
	 * args[0] is the event name and args[1] JSON object text; a one-element array or text that is
	 * not a JSON object throws inside the try and ends in Fail, so success means args[1] parsed.
	 */
	private  void  thinkdataReport(Object[] args){

		platform.setStateDoing();
		try {
			if (args == null || args.length == 0) {
				platform.setStateFail();
				return;
			}

			String eventName = String.valueOf(args[0]);

			String params = String.valueOf(args[1]);

			JSONObject jsonObject = new JSONObject(params);
			//设置成功后变更状态
			platform.setStateSuccess();
		}catch (Exception e){
			e.printStackTrace();
			platform.setStateFail();
		}

	}

	/**
	 * Fails only on null or empty args; any args[0] is accepted as the user id.
	 */
	private void thinkdataLogin(Object[] args){
		platform.setStateDoing();

		if (args == null || args.length == 0){
			platform.setStateFail();
			return;
		}

		String userID = String.valueOf(args[0]);

		try {
			//登录成功后变更状态
			platform.setStateSuccess();
		}catch (Exception e){
			e.printStackTrace();
			platform.setStateFail();
		}

	}

	/**
	 * args[0] is the event name and the rest come in triples of key, type name and value text. For
	 * example ["lvl","gold","Number","50","vip","Boolean","true"] builds {"gold":50,"vip":true}. A
	 * trailing partial triple reads past the end and ends in Fail.
	 */
	public void reportThinkingData(Object[] args) {
		platform.setStateDoing();
		if (args == null || args.length == 0){
			platform.setStateFail();
			return;
		}
		String eventName = String.valueOf(args[0]);
		try {
			JSONObject jsonObject = new JSONObject();
			for (int i=1; i<args.length; i+=3){
				String param_key = String.valueOf(args[i]);
				String param_type = String.valueOf(args[i+1]);
				String param_value = String.valueOf(args[i+2]);
				int typeId = -1;   // 0,String    1,Boolean    2,Number    3,float    4,Long
				// Type names are matched case-sensitively, so "number" or "Float" leave typeId at
				// -1 and the key gets an empty string.
				switch(param_type){
					case "String":typeId = 0;break;
					case "Boolean":typeId = 1;break;
					case "Number":typeId = 2;break;
					case "float":typeId = 3;break;
					case "Long":typeId = 4;break;
				}
				Object value = "";
				switch(typeId){
					case 0:value = String.valueOf(param_value);break;
					case 1:value = Boolean.valueOf(Boolean.parseBoolean(param_value));break;
					// Number parses as an int, so "3000000000" throws NumberFormatException and
					// the whole report fails; such values need the Long type. For Boolean, any
					// text other than "true" in any case gives false.
					case 2:value = Integer.valueOf(Integer.parseInt(param_value));break;
					case 3:value = Float.valueOf(Float.parseFloat(param_value));break;
					case 4:value = Long.valueOf(Long.parseLong(param_value));break;
				}
				jsonObject.put(param_key, value);
			}
			//设置成功后变更状态
			platform.setStateSuccess();
		}catch (Exception e){
			e.printStackTrace();
			platform.setStateFail();
		}
	}

	private void fbLike(Object[] args) {
		platform.setStateDoing();
	}

	private void gameReview(Object[] args) {
		platform.setStateDoing();
	}

	private void isGuest(Object[] args) {
		platform.setStateDoing();
		platform.setStateSuccess();
	}

	private void guestBind(Object[] args) {
		platform.setStateDoing();
	}

	/**
	 * A locale without a country gives a trailing dash, for example "en-", because getCountry
	 * returns an empty string then.
	 */
	public void getLocalLanguageCode(Object[] args){
		platform.setStateDoing();
		//返回 Language-Country 格式的字符串 如中国台湾则得 zh-TW
		String language = activity.getResources().getConfiguration().locale.getLanguage();
		String coutry = activity.getResources().getConfiguration().locale.getCountry();
		platform.setStateResult(new Object[] { language + "-" +  coutry });
		platform.setStateSuccess();
	}

	private void Share(Object[] args){
		platform.setStateDoing();
	}

	/**
	 * No platform state is set; null or empty args are ignored and the earlier value stays.
	 */
	private void setGoogleProductId(Object[] args) {
		if (args == null || args.length < 1){
			return;
		}

		isSetGoogleProductid = true;
		initGoogleProductId = String.valueOf(args[0]);

	}

	private void ShowKeFU(Object[] args){
		platform.setStateDoing();
		platform.setStateSuccess();
	}
	private void GetOtherOpenId(Object[] args){
		platform.setStateDoing();
	}

	private  void QuickLogin(Object[] args){
		platform.setStateDoing();
	}

	//获取当前sdk uid
	private void SdkUid(){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = sdk_uid;
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取当前渠道
	private void CurrentChannel(String action, Object[] args){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getCurrentChannel();
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//标记游戏已登录
	private void GameLogin(String action, Object[] args){
		platform.setStateDoing();
		isGameLogin = true;
		platform.setStateSuccess();
	}


	//获取扩展ID
	private void ExtendId(String type){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKExtendId(type);
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取广告ID
	private void AaId(String type){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKAdId(type);
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取开发者匿名设备标识符
	private void VaId(){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKVaId();
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取UUID通用唯一识别码
	private void SDKUUID(){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKUuId();
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取distinctID
	private void DistinctId(){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKDistinctId();
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取AndroidId
	private void AnId(){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKAndroId();
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取accountID
	private void AccountId() {
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKAccountId();
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取OAID
	private void OaId(){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKOaId();
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//获取ChannelId(渠道代码)
	private void channelID(){
		platform.setStateDoing();
		Object[] rtft = new Object[1];
		rtft[0] = getSDKChannelId();
		platform.result = rtft;
		platform.setStateSuccess();
	}

	//是否使用SDK自带的用户中心
	private void userCenter(){
		platform.setStateDoing();
		platform.setStateSuccess();
	}

	private void isShowUserCenter(String action, Object[] args){
		platform.setStateDoing();
		platform.setStateSuccess();
	}


	@Override
	public String getSDKChannelId(){
		String channelId = "";
		return channelId;
	}

	//获取AAid
	@Override
	public String getSDKAaId() {
		String aa_id = "";
		try{
			JSONObject deviceData = new JSONObject("");
			aa_id = deviceData.getString("MSA_AAID");

		} catch (Exception e){}
		return aa_id;
	}
	//获取OAid
	@Override
	public String getSDKOaId(){
		String oa_id = "";
		try{
			JSONObject deviceData = new JSONObject("");
			oa_id = deviceData.getString("MSA_OAID");

		} catch (Exception e){}
		return oa_id;
	}

	//获取VAid
	@Override
	public String getSDKVaId(){
		String va_id = "";
		try{
			JSONObject deviceData = new JSONObject("");
			va_id = deviceData.getString("MSA_VAID");
			if(va_id == null){throw new Exception();}

		} catch (Exception e){}
		return va_id;
	}

	//获取UUID
	@Override
	public String getSDKUuId(){
		String uuid = "";
		return uuid;
	}
	/** 移动广告标识符 */
	@Override
	public String getSDKAdId(String defaultvalue){
		try {
			String adid = "" ;
			if(TextUtils.isEmpty(adid)) throw new Exception();
			return adid;
		} catch(Exception e) {}
		return defaultvalue;
	}
	/** 获取国家区号 */
	@Override
	public String getSDKCountryCode(){
		try {
			String countryCode = Platform.getCountryZipCode(activity);
			if(countryCode == null) throw new Exception();
			return countryCode;
		} catch(Exception e){}
		return "";
	}
	/** 获取匿名设备标识符 */
	@Override
	public String getSDKAndroId() {
		try {
			String anId = DeviceInfo.getAndroidId(activity);
			if(anId == null) throw new Exception();
			return anId;
		} catch(Exception e) {}
		return "";
	}
	/** 获取IMEI  */
	@Override
	public String getSDKImei() {
		try {
			String deviceId = DeviceInfo.getImei(activity);
			if(deviceId == null) throw new Exception();
			return deviceId;
		} catch(Exception e){}
		return "";
	}
	/** 获取用户身份标识（失败时返回AndroidId）  */
	@Override
	public String getSDKImsi() {
		try {
			String imsi = getIMSI(activity);
			if(imsi == null) throw new Exception();
			return imsi;
		} catch(Exception e){}
		return getSDKAndroId();
	}
	/** 获取包名  */
	@Override
	public String getPackageName() {
		try {
			String packageName = Platform.getAppProcessName(activity);
			if(packageName == null) throw new Exception();
			return packageName;
		} catch(Exception e){}
		return "";
	}
	/** 获取设备标识符  */
	@Override
	public String getDeviceId() {
		try {
			String deviceId = DeviceInfo.getDeviceId(activity);
			if(deviceId == null) throw new Exception();
			return deviceId;
		} catch(Exception e){}
		return "";
	}
	/** 获取distinctId  */
	@Override
	public String getSDKDistinctId() {
		// Reads the m_distinctId field; a null value is reported as an empty string.
		try {
			String distinctId = m_distinctId;
			if(distinctId == null) throw new Exception();
			return distinctId;
		} catch(Exception e){}
		return "";
	}
	/** 获取账号标识  */
	@Override
	public String getSDKAccountId() {
		try {
			String accountId = m_account_id;
			if(accountId == null) throw new Exception();
			return accountId;
		} catch(Exception e){}
		return "";
	}

	@Override
	public String getSDKExtendId(String defaultvalue) {
		try {
			String extendId = "" ;
			if(TextUtils.isEmpty(extendId)) throw new Exception();
			return  extendId ;
		} catch(Exception e) {}
		return defaultvalue;
	}

	/**
	 * Gathers the device and account ids into a JSON object and flattens it into alternating key
	 * and value entries in platform.result. The 21 keys give a 42-entry array, e.g. "uuid", value,
	 * "oa_id", value. Key order is whatever data.keys() yields, and distinct_id and #distinct_id
	 * carry the same value.
	 */
	public void SDK_getLogData() {
		platform.setStateDoing();
		try {
			JSONObject data = new JSONObject();
			data.put("uuid", getSDKUuId());
			data.put("oa_id", getSDKOaId());
			data.put("channel", getSDKChannelId());
			data.put("aa_id", getSDKAaId());
			data.put("va_id", getSDKVaId());
			data.put("extend_id", getSDKExtendId("Natural"));
			data.put("adid", getSDKAdId("Natural"));
			data.put("imsi", getSDKImsi());
			data.put("imei", getSDKImei());
			data.put("device_id", getDeviceId());
			data.put("idfa", m_idfa);
			data.put("idfv", m_idfv);
			data.put("an_id", getSDKAndroId());
			data.put("position_id", m_position_id);
			data.put("package_name", getPackageName());
			data.put("account_id", getSDKAccountId());
			data.put("distinct_id", getSDKDistinctId());
			data.put("#distinct_id", getSDKDistinctId());
			data.put("country_code", getSDKCountryCode());
			data.put("lastpackage_name", getPackageName());
			data.put("lastextend_id", getSDKExtendId("Natural"));

			Object[] result = new Object[data.length() * 2];
			Iterator<String> keys = data.keys();
			String key; int i=0;
			while (keys.hasNext()) {
				key = keys.next();
				// Each value is turned into text with String.valueOf, so the caller receives only
				// strings.
				Object value = String.valueOf(data.get(key));
				result[i++] = key;
				result[i++] = value;
			}

			platform.result = result;
			platform.setStateSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			platform.setStateFail();
		}
	}
	/**
	 * Sets only the SDK half of the handshake; success is reported later, when Initialize calls
	 * initSuccess.
	 */
	public void SDKInit(){
		Log.e("SdkInvoker","SDK 初始化");
		sdk_init = true;
	}
	/**
	 * Both fields come from args[0]; text that is not an integer, such as "true", throws
	 * NumberFormatException out to doAction_cover's caller, and an empty array throws as well. No
	 * platform state is set.
	 */
	public void isOpenLoginFailCount(Object[] args){
		if (args == null){
			return;
		}
		isOpenLoginFail = String.valueOf(args[0]);
		loginFailNum    = Integer.parseInt(String.valueOf(args[0]));
	}
	@Override
	public void login(){
		platform.setStateDoing();
		SuperHelper.geApi().login(new LoginListen() {
			@Override
			public void login_success(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String uid = jsonObject.getString("super_user_id");
					String token = jsonObject.getString("token");
					Log.e(TAG,"uid:"+uid);
					// The uid is stored before success is reported, so pay and the SdkUid action
					// can use it right away; on any failure the previous uid stays.
					sdk_uid = uid;
					// The result array is uid, token and a fixed tag string, in that order.
					platform.setStateResult(new Object[]{uid,token,"mjjbtyglogin"});
					platform.setStateSuccess();
				}catch (Exception e){
					Log.e(TAG,"login s 解析失败");
					platform.setStateFail();
				}
			}

			@Override
			public void login_defeat(String msg) {
				Log.e(TAG,"login fail:"+msg);
				platform.setStateFail();
			}

			@Override
			public void defeat(String msg) {
				Log.e(TAG,"login fail:"+msg);
				platform.setStateFail();
			}
		});
	}

	/**
	 * Price arrives in the smallest unit and integer division truncates, so 650 becomes 6 and 99
	 * becomes 0. The remark joins model, order id and the uid from the last login, e.g.
	 * "m_123_456". Role and server fields are whatever the last role or server call stored. The
	 * pay callbacks report Success or Fail.
	 */
	@Override
	public void pay(NPCPayInfo payInfo) {
		int price = payInfo.getPrice() /100;
		String remark = payInfo.getModel()+"_"+payInfo.getOrderId()+"_"+sdk_uid;

		MellerelPay pay = new MellerelPay();
		pay.setCount(1);
		pay.setGame_order_sn(payInfo.getOrderId());
		pay.setGood_id(payInfo.getProductid());
		pay.setGood_name("游戏道具");
		pay.setMoney(price);
		pay.setPay_time(System.currentTimeMillis()+"");
		pay.setRemark(remark);
		pay.setRole_id(role_id);
		pay.setRole_name(role_name);
		pay.setService_name(server_name);
		pay.setService_id(server_id);

		pay.setRole_level(role_lev);
		// Unlike the other actions, pay does not set the Doing state first; only the listener sets
		// Success or Fail.
		SuperHelper.geApi().pay(pay, new PayListen() {
			@Override
			public void pay_success(String msg) {
				platform.setStateSuccess();
			}

			@Override
			public void pay_defeat(String msg) {
				platform.setStateFail();
			}

			@Override
			public void defeat(String msg) {
				platform.setStateFail();
			}
		});
	}

	/**
	 * The SDK switches accounts by signing out: its logout listener restarts the game to sign in.
	 */
	@Override
	public void switchAccount() {
		logout();
	}

	@Override
	public void submitGameInfo(NPCRoleInfo roleInfo) {
		// Copies every role and server field from roleInfo, converting the level to text, so later
		// pay and level-up reports use these values.
		isReStartGame = true;

		this.server_id = roleInfo.getServerID();
		this.server_name = roleInfo.getServerName();
		this.role_id = roleInfo.getRoleId();
		this.role_name = roleInfo.getRoleName();
		this.role_lev = roleInfo.getRoleLevel()+"";
		this.role_creatRole = roleInfo.getCreatRoleTime();
		this.role_vip = roleInfo.getRoleVip();
		this.role_lingshi = roleInfo.getBalance();
		this.role_zhanli = roleInfo.getZhanli();
		if (!isSeleServer){
			this.isSeleServer = false;
		}

		// Type 2 has no case in submitRoleinfo, so the default branch sends it as "enterserver".
		submitRoleinfo(2);
	}

	/**
	 * args[0] is the server name and args[1] the server id. Success carries "1" and is reported
	 * only after the SDK allows entry.
	 */
	@Override
	public void SelectService(Object[] args) {
		platform.setStateDoing();
		isSeleServer = true;
		this.server_id = String.valueOf(args[1]);
		this.server_name = String.valueOf(args[0]);
		GameInfor gameInfor = new GameInfor();
		gameInfor.setService_name(server_name);
		gameInfor.setService_id(server_id);
		// The answer arrives through the callback, so the state stays Doing until canEnter
		// replies.
		SuperHelper.geApi().canEnter(gameInfor, isEnter -> {
			if (isEnter ){
				platform.result = new Object[]{"1"};
				platform.setStateSuccess();
			}else {
				platform.setStateFail();
			}
		});
	}

	@Override
	public void RoleNameChange(Object[] args) {

	}

	/**
	 * Success is set right after the SDK logout is requested, without waiting; the listener from
	 * setSdkNotify then restarts the game, and on logout_success it sets Success again.
	 */
	@Override
	public void logout() {
		platform.setStateDoing();
		SuperHelper.geApi().logout();
		platform.setStateSuccess();
	}

	/**
	 * Confirming ends the process with System.exit(0); cancelling only prints a line and the game
	 * keeps running.
	 */
	@Override
	public void exit(NPCExitListener listener) {
		SuperHelper.geApi().EndGame(new LogoutGameListen() {
			@Override
			public void confirm() {
				System.exit(0);
			}

			@Override
			public void cancel() {
				System.out.println("我是游戏取消方法");
			}
		});
	}

	/**
	 * Reads the boolean meta-data "quitdialog" from the application info looked up by
	 * getPackageName; missing meta-data, a missing key or an unknown package name give false.
	 */
	private boolean getMetaDataFromApp(){
		boolean bool = false;
		try {
			ApplicationInfo info = this.activity.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			if (null == info.metaData){
				return bool;
			}
			bool = info.metaData.getBoolean("quitdialog");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bool;
	}

	/** 创角通知 */
	@Override
	public void CreateRole(Object[] args) {
		// 保存基础信息(角色信息)--(可用于数据上报)

		// The server name stays the one SelectService stored.
		this.server_id = String.valueOf(args[9]);
		// args needs at least ten elements, since index 9 is read first; level and VIP are reset
		// to 1 for the new role, and type 1 is reported as "createrole".
		this.role_id = String.valueOf(args[5]);
		this.role_name = String.valueOf(args[7]);
		this.role_lev = "1";
		this.role_vip = 1;
		submitRoleinfo(1);

	}
	/**
	 * Stores the new role's fields like CreateRole but makes no report; the stored values go out
	 * with the next submitRoleinfo call.
	 */
	@Override
	public void onCreateRole(NPCRoleInfo roleInfo) {

		this.server_id = roleInfo.getServerID();
		this.server_name = roleInfo.getServerName();
		this.role_id = roleInfo.getRoleId();
		this.role_name = roleInfo.getRoleName();
		this.role_lev = "1";
		this.role_vip = 1;

	}
	//玩家升级
	@Override
	public void onLevelUP(NPCRoleInfo roleInfo) {
		this.role_lev = roleInfo.getRoleLevel()+"";
		submitRoleinfo(3);
	}

	@Override
	public void doAction(String action, Object[] args) {
	}
	private void showServicer(){
	}

	@Override
	public void GuidEnd(Object[] args) {
	}

	@Override
	public void SetPlatfromExtra(Object[] args) {

	}

	public void ShareToWX(Object[] args) {
	}

	/**
	 * Sends the stored server and role state to the SDK as GameInfor. Type 1 becomes "createrole",
	 * 3 becomes "levelup" and any other number "enterserver". Exceptions are caught and printed,
	 * and the platform state is not touched, so callers get no success or failure from here.
	 */
	public void submitRoleinfo(int type) {
		// 进入游戏、创建角色或升级的时候上传角色相关信息
		try{
		platform.Logs("submitRoleInfo："+ type);
		if (role_creatRole == ""){
			long creatRole = System.currentTimeMillis()/1000;}
			GameInfor gameInfor = new GameInfor();

			String type_s = "enterserver";
			switch (type){
				case 1:
					type_s = "createrole";
					break;
				case 3:
					type_s = "levelup";
					break;
				default:
					type_s = "enterserver";
					break;
			}
			gameInfor.setRole_type(type_s);
			gameInfor.setService_name(server_name);
			gameInfor.setService_id(server_id);
			gameInfor.setRole_id(role_id);
			gameInfor.setRole_name(role_name);
			gameInfor.setRole_level(role_lev);
			gameInfor.setDescribe("");
			gameInfor.setPower_value(role_zhanli);  //ios必填项
			// Money, experience and party name are fixed values rather than role data, and VIP is
			// sent as text, e.g. 1 becomes "1".
			gameInfor.setMoney("0");  //ios必填项
			gameInfor.setExperience("1");  //ios必填项

			gameInfor.setVip(role_vip+"");
			gameInfor.setPartyName("暂无");
			// role_time is the current time in milliseconds at the moment of the report, not the
			// stored role_creatRole.
			gameInfor.setRole_time(System.currentTimeMillis()+"");
			SuperHelper.geApi().setData(gameInfor, new GameInforListen() {
				@Override
				public void game_info_success(String msg) {
					Log.e(TAG,"sub success");
				}

				@Override
				public void defeat(String msg) {
				}

				@Override
				public void game_info_defeat(String msg) {
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void floatingWindow(Object[] args){

	}

	private String getIMSI(Context context) {
		String imsi = "";
		return imsi;
	}

	private  void setSdkProductId(Object[] args){
	}

	public String getCurrentChannel(){
		try {
			return String.valueOf(0);
		}catch (Exception e){}
		return "";
	}
	/**
	 * Registered once in onCreate; every logout outcome restarts the game, which is how logout()
	 * and switchAccount() get back to sign-in, and only logout_success also reports Success.
	 */
	private void setSdkNotify() {
		SuperHelper.geApi().register_logoutListen(new LogoutListen() {
			@Override
			public void logout_success(String msg) {
				// 账号登出
				platform.restartGame();
				platform.setStateSuccess();
			}

			@Override
			public void logout_defeat(String msg) {
				platform.restartGame();
			}

			@Override
			public void defeat(String msg) {
				platform.restartGame();
			}
		});
	}
}
