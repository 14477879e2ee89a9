/*
 * Holds app-wide static settings and fills most of them from string resources looked up by name in
 * the app's own package. initParams must run with an Activity before other code reads these
 * fields, such as WebDialog's Referer. The lookups share one try block, so the first missing
 * resource stops the rest: fields assigned before it keep their values and later ones stay unset.
 */
package platform.datatracking;

import android.app.Activity;
import android.content.res.Resources;

public class CAConstants {


	public static final boolean FULL_SCREEN = true; // 如果项目是全屏需要设置为true

	public static String URL_Pay_wxh5_Referer;//微信支付域名

	public static String  URL_listenCrash;
	public static String[] URL_log_common;
	public static String[] URL_log_active;
	public static String URL_Realname_gameId;

	public static String Channel="None";         // 渠道号
	public static String Agent ="None";          // 子渠道号
	public static String DIR_data; // 数据存储的目录
	public static String FILE_data_acc; // 数据存储的文件
	public static String PAY_Alpha; // 透明度
	public static String CA_game_name;// 游戏的中文名

	public static int CURRENT_SCREEN_TYPE = 1; // 默认横屏
	public static final int PAY_TYPE_ALIPAY = 2;
	public static int PAY_TYPE_ALIPAY_CODE = 1;
	public static int PAY_TYPE_WEIXIN = 3;
	public static int PAY_TYPE_CARDPAY = 4;
	public static int PAY_TYPE_UnionPay = 5;

	public static void initParams(Activity mContext) {
		try {

			URL_listenCrash = getString(mContext, "URL_listenCrash",
					"string");

			// A comma-separated resource such as "a,b" becomes the array ["a","b"].
			URL_log_common = getString(mContext, "URL_log_common",
					"string").split(",");

			DIR_data = getString(mContext, "DIR_data", "string");

			FILE_data_acc = getString(mContext, "FILE_data_acc", "string");

			PAY_Alpha = getString(mContext, "pay_bg_alpha",
					"string");

			URL_log_common = getString(mContext, "URL_log_common", "string")
					.split(",");
			URL_log_active = getString(mContext, "URL_log_active", "string")
					.split(",");

			URL_Pay_wxh5_Referer = getString(mContext, "URL_Pay_wxh5_Referer",
					"string");

			// Wraps the Chinese title in book-title brackets, so "X" becomes "《X》".
			CA_game_name = "《"
					+ getString(mContext, "app_name_cn", "string")
					+ "》";

			URL_Realname_gameId  = getString(mContext, "URL_Realname_gameId", "string");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getString( Activity context,String name, String ttype) {

		Resources localResources = context.getResources();
		String packageName = context.getPackageName();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws, which
		// initParams catches.
		int resId = localResources.getIdentifier(name, ttype, packageName);
		return context.getString(resId);
	}

}
