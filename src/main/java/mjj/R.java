package mjj;

/**
 * R.
 *
 */
public final class R {

	/**
	 * Instantiates a new R.
	 */
	private R() {
	}
	
	/**
	 * R.color.
	 */
	public final static class color{

		/** The black. */
		public static int black=0x7f050021;
		/** The white. */
		public static int white=0x7f05007a;


		/**
		 * Instantiates a new color.
		 */
		private color() {
		}
		
	}
	
	/**
	 * R.drawable.
	 */
	public final static class drawable_2{

		/** The clr_normal. */
		public static int clr_normal=0x7f070059;
		/** The clr_pressed. */
		public static int clr_pressed=0x7f07005a;
		/** The ic_launcher_background. */
		public static int ic_launcher_background=0x7f070093;
		/** The ic_launcher_foreground. */
		public static int ic_launcher_foreground=0x7f070094;
		/** The icon. */
		public static int icon=0x7f070095;
		/** The qk_game_load01. */
		public static int qk_game_load01=0x7f0700a6;
		/** The qk_game_load02. */
		public static int qk_game_load02=0x7f0700a7;
		/** The qk_game_load03. */
		public static int qk_game_load03=0x7f0700a8;
		/** The qk_game_load04. */
		public static int qk_game_load04=0x7f0700a9;
		/** The qk_game_load05. */
		public static int qk_game_load05=0x7f0700aa;
		/** The qk_game_load06. */
		public static int qk_game_load06=0x7f0700ab;
		/** The qk_game_load07. */
		public static int qk_game_load07=0x7f0700ac;
		/** The qk_game_load08. */
		public static int qk_game_load08=0x7f0700ad;
		/** The qk_game_loadbg. */
		public static int qk_game_loadbg=0x7f0700ae;
		/** The qk_game_loading. */
		public static int qk_game_loading=0x7f0700af;


		/**
		 * Instantiates a new drawable 2.
		 */
		private drawable_2() {
		}
		
	}
	
	/**
	 * R.id.
	 */
	public final static class id{

		/** The qk_img_loading. */
		public static int qk_img_loading=0x7f0800bc;


		/**
		 * Instantiates a new id.
		 */
		private id() {
		}
		
	}
	
	/**
	 * R.layout.
	 */
	public final static class layout{

		/** The qk_game_view_loading. */
		public static int qk_game_view_loading=0x7f0b003d;


		/**
		 * Instantiates a new layout.
		 */
		private layout() {
		}
		
	}
	
	/**
	 * R.mipmap.
	 */
	public final static class mipmap{

		/** The ic_launcher. */
		public static int ic_launcher=0x7f0c0000;
		/** The icon. */
		public static int icon=0x7f0c0002;


		/**
		 * Instantiates a new mipmap.
		 */
		private mipmap() {
		}
		
	}
	
	/**
	 * R.string.
	 */
	public final static class string{

		/** The Cancel. */
		public static int Cancel=0x7f0d0000;
		/** The DIR data. */
		public static int DIR_data=0x7f0d0001;
		/** The Ensure. */
		public static int Ensure=0x7f0d0002;
		/** The FILE data acc. */
		public static int FILE_data_acc=0x7f0d0003;
		/** The UR l_ pay wxh5_ referer. */
		public static int URL_Pay_wxh5_Referer=0x7f0d0004;
		/** The UR l_ realname game id. */
		public static int URL_Realname_gameId=0x7f0d0005;
		/** The UR l_ listen crash. */
		public static int URL_listenCrash=0x7f0d0006;
		/** The UR l_ log active. */
		public static int URL_log_active=0x7f0d0007;
		/** The UR l_ log common. */
		public static int URL_log_common=0x7f0d0008;
		/** The agent. */
		public static int agent=0x7f0d0024;
		/** The app info card. */
		public static int app_info_card=0x7f0d0026;
		/** The app info e. */
		public static int app_info_e=0x7f0d0027;
		/** The app info exit. */
		public static int app_info_exit=0x7f0d0028;
		/** The app info n. */
		public static int app_info_n=0x7f0d002a;
		/** The app info y. */
		public static int app_info_y=0x7f0d002b;
		/** The app name. */
		public static int app_name=0x7f0d002c;
		/** The app name cn. */
		public static int app_name_cn=0x7f0d002d;
		/** The app name en. */
		public static int app_name_en=0x7f0d002f;
		/** The autologin loading. */
		public static int autologin_loading=0x7f0d0030;
		/** The bottom hint. */
		public static int bottom_hint=0x7f0d0031;
		/** The button ok. */
		public static int button_ok=0x7f0d0032;
		/** The cancel. */
		public static int cancel=0x7f0d0033;
		/** The channel. */
		public static int channel=0x7f0d0034;
		/** The confirm install. */
		public static int confirm_install=0x7f0d0035;
		/** The confirm install hint. */
		public static int confirm_install_hint=0x7f0d0036;
		/** The create. */
		public static int create=0x7f0d0037;
		/** The enable data tracking. */
		public static int enable_data_tracking=0x7f0d0038;
		/** The globalvar. */
		public static int globalvar=0x7f0d003a;
		/** The msg camera framework bug. */
		public static int msg_camera_framework_bug=0x7f0d00ad;
		/** The package app. */
		public static int package_app=0x7f0d00ae;
		/** The package name. */
		public static int package_name=0x7f0d00af;
		/** The panda 0 net errorX. */
		public static int panda0_net_errorX=0x7f0d00b0;
		/** The panda 0 web loading. */
		public static int panda0_web_loading=0x7f0d00b1;
		/** The pay bg alpha. */
		public static int pay_bg_alpha=0x7f0d00b2;
		/** The placeHolder. */
		public static int placeHolder=0x7f0d00b3;
		/** The scan failed. */
		public static int scan_failed=0x7f0d00b6;
		/** The sdk name. */
		public static int sdk_name=0x7f0d00b7;
		/** The seekbar add. */
		public static int seekbar_add=0x7f0d00b9;
		/** The seekbar minus. */
		public static int seekbar_minus=0x7f0d00ba;
		/** The top hint. */
		public static int top_hint=0x7f0d00cb;


		/**
		 * Instantiates a new string.
		 */
		private string() {
		}
		
	}
	
	/**
	 * R.style.
	 */
	public final static class style{

		/** The App base theme. */
		public static int AppBaseTheme=0x7f0e0005;
		/** The App theme. */
		public static int AppTheme=0x7f0e0006;
		/** The App theme launcher. */
		public static int AppTheme_Launcher=0x7f0e0007;
		/** The Exit dialog. */
		public static int ExitDialog=0x7f0e00a4;
		/** The qk_game_style_loading. */
		public static int qk_game_style_loading=0x7f0e016a;


		/**
		 * Instantiates a new style.
		 */
		private style() {
		}
		
	}
	
	/**
	 * R.xml.
	 */
	public final static class xml{

		/** The backup_rules. */
		public static int backup_rules=0x7f100000;
		/** The data_extraction_rules. */
		public static int data_extraction_rules=0x7f100001;
		/** The filepaths. */
		public static int filepaths=0x7f100002;


		/**
		 * Instantiates a new xml.
		 */
		private xml() {
		}
		
	}
	
}
