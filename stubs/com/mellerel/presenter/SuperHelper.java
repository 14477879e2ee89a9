package com.mellerel.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.GameInforListen;
import com.mellerel.common.listen.LoginListen;
import com.mellerel.common.listen.LogoutGameListen;
import com.mellerel.common.listen.LogoutListen;
import com.mellerel.common.listen.PayListen;

import java.util.UUID;

/**
 * Stand-in for the outside channel SDK (sign-in, pay, store), which can't be had. Sign-in gives a
 * local user of this device; pay always answers unpaid; nothing is sent anywhere.
 */
public final class SuperHelper {
	private static Context context;
	/** Replaced only by tests. */
	static Api api = new Api();

	public static void init(Context ctx) {
		context = ctx;
	}

	public static Api geApi() {
		return api;
	}

	/** Answers whether a role may enter a server. */
	public interface EnterListen {
		void onResult(boolean isEnter);
	}

	public static class Api {
		private Activity activity;
		private String userId;
		private LogoutListen logoutListen;

		public void activity_creat(Activity activity, Bundle bundle) {
			this.activity = activity;
		}

		public void activity_start() {
		}

		public void activity_restart() {
		}

		public void activity_resume() {
		}

		public void activity_pause() {
		}

		public void activity_stop() {
		}

		public void activity_destroy() {
			activity = null;
		}

		public void activity_save_instance_state(Bundle bundle) {
		}

		public void activity_restore_instance_state(Bundle bundle) {
		}

		public void activity_configurationChanged(Configuration configuration) {
		}

		public void activity_RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		}

		public void activity_Result(int requestCode, int resultCode, Intent data) {
		}

		public void activity_newIntent(Intent intent) {
		}

		/**
		 * Signs in the local user: an id made once on this device and kept, and a new token per sign-in.
		 */
		public void login(LoginListen listen) {
			if (context == null) {
				listen.defeat("not initialised");
				return;
			}
			SharedPreferences pref = context.getSharedPreferences("super_user", Context.MODE_PRIVATE);
			userId = pref.getString("super_user_id", null);
			if (userId == null) {
				userId = UUID.randomUUID().toString().replace("-", "");
				pref.edit().putString("super_user_id", userId).apply();
			}
			listen.login_success("{\"super_user_id\":\"" + userId + "\",\"token\":\"" + UUID.randomUUID() + "\"}");
		}

		/** No payment can be made here. */
		public void pay(MellerelPay pay, PayListen listen) {
			listen.pay_defeat("unpaid");
		}

		/** A signed-in user may enter. */
		public void canEnter(GameInfor gameInfor, EnterListen listen) {
			listen.onResult(userId != null);
		}

		public void logout() {
			boolean signedIn = userId != null;
			userId = null;
			if (logoutListen != null) {
				if (signedIn) {
					logoutListen.logout_success("logout");
				} else {
					logoutListen.logout_defeat("not signed in");
				}
			}
		}

		/** Asks the player whether to leave the game. */
		public void EndGame(final LogoutGameListen listen) {
			if (activity == null) {
				listen.cancel();
				return;
			}
			new AlertDialog.Builder(activity).setMessage("Exit?")
					.setPositiveButton("OK", (d, w) -> listen.confirm())
					.setNegativeButton("Cancel", (d, w) -> listen.cancel())
					.show();
		}

		public void setData(GameInfor gameInfor, GameInforListen listen) {
			if (userId == null) {
				listen.game_info_defeat("not signed in");
			} else {
				listen.game_info_success(gameInfor.getRole_type());
			}
		}

		public void register_logoutListen(LogoutListen listen) {
			logoutListen = listen;
		}
	}
}
