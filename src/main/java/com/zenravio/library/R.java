package com.zenravio.library;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int capture_text_cover_bg=2131034154;
        public static int colorAccent=2131034155;
        public static int colorPrimary=2131034156;
        public static int colorPrimaryDark=2131034157;
        public static int contents_text=2131034158;
        public static int encode_view=2131034163;
        public static int focus=2131034166;
        public static int normal=2131034198;
        public static int possible_result_points=2131034201;
        public static int result_minor_text=2131034210;
        public static int result_points=2131034211;
        public static int result_text=2131034212;
        public static int result_view=2131034213;
        public static int scan_corner_color=2131034216;
        public static int seek_bar_text=2131034221;
        public static int status_text=2131034222;
        public static int transparent=2131034231;
        public static int viewfinder_laser=2131034232;
        public static int viewfinder_mask=2131034233;
    }
    public static final class dimen {
        private dimen() {}
        public static int npc_dp_10=2131099768;
        public static int npc_dp_100=2131099769;
        public static int npc_dp_102=2131099770;
        public static int npc_dp_106=2131099771;
        public static int npc_dp_109=2131099772;
        public static int npc_dp_11=2131099773;
        public static int npc_dp_110=2131099774;
        public static int npc_dp_111=2131099775;
        public static int npc_dp_112=2131099776;
        public static int npc_dp_113=2131099777;
        public static int npc_dp_114=2131099778;
        public static int npc_dp_119=2131099779;
        public static int npc_dp_12=2131099780;
        public static int npc_dp_120=2131099781;
        public static int npc_dp_123=2131099782;
        public static int npc_dp_125=2131099783;
        public static int npc_dp_126=2131099784;
        public static int npc_dp_129=2131099785;
        public static int npc_dp_13=2131099786;
        public static int npc_dp_138=2131099787;
        public static int npc_dp_15=2131099788;
        public static int npc_dp_150=2131099789;
        public static int npc_dp_155=2131099790;
        public static int npc_dp_16=2131099791;
        public static int npc_dp_161=2131099792;
        public static int npc_dp_167=2131099793;
        public static int npc_dp_175=2131099794;
        public static int npc_dp_176=2131099795;
        public static int npc_dp_18=2131099796;
        public static int npc_dp_182=2131099797;
        public static int npc_dp_19=2131099798;
        public static int npc_dp_190=2131099799;
        public static int npc_dp_196=2131099800;
        public static int npc_dp_197=2131099801;
        public static int npc_dp_20=2131099802;
        public static int npc_dp_200=2131099803;
        public static int npc_dp_201=2131099804;
        public static int npc_dp_206=2131099805;
        public static int npc_dp_21=2131099806;
        public static int npc_dp_212=2131099807;
        public static int npc_dp_217=2131099808;
        public static int npc_dp_219=2131099809;
        public static int npc_dp_22=2131099810;
        public static int npc_dp_223=2131099811;
        public static int npc_dp_224=2131099812;
        public static int npc_dp_228=2131099813;
        public static int npc_dp_23=2131099814;
        public static int npc_dp_230=2131099815;
        public static int npc_dp_24=2131099816;
        public static int npc_dp_25=2131099817;
        public static int npc_dp_250=2131099818;
        public static int npc_dp_251=2131099819;
        public static int npc_dp_253=2131099820;
        public static int npc_dp_26=2131099821;
        public static int npc_dp_260=2131099822;
        public static int npc_dp_263=2131099823;
        public static int npc_dp_269=2131099824;
        public static int npc_dp_270=2131099825;
        public static int npc_dp_272=2131099826;
        public static int npc_dp_275=2131099827;
        public static int npc_dp_281=2131099828;
        public static int npc_dp_291=2131099829;
        public static int npc_dp_30=2131099830;
        public static int npc_dp_300=2131099831;
        public static int npc_dp_314=2131099832;
        public static int npc_dp_32=2131099833;
        public static int npc_dp_320=2131099834;
        public static int npc_dp_33=2131099835;
        public static int npc_dp_334=2131099836;
        public static int npc_dp_336=2131099837;
        public static int npc_dp_350=2131099838;
        public static int npc_dp_36=2131099839;
        public static int npc_dp_37=2131099840;
        public static int npc_dp_377=2131099841;
        public static int npc_dp_380=2131099842;
        public static int npc_dp_39=2131099843;
        public static int npc_dp_4=2131099844;
        public static int npc_dp_40=2131099845;
        public static int npc_dp_41=2131099846;
        public static int npc_dp_42=2131099847;
        public static int npc_dp_430=2131099848;
        public static int npc_dp_45=2131099849;
        public static int npc_dp_47=2131099850;
        public static int npc_dp_48=2131099851;
        public static int npc_dp_49=2131099852;
        public static int npc_dp_5=2131099853;
        public static int npc_dp_50=2131099854;
        public static int npc_dp_54=2131099855;
        public static int npc_dp_55=2131099856;
        public static int npc_dp_6=2131099857;
        public static int npc_dp_60=2131099858;
        public static int npc_dp_61=2131099859;
        public static int npc_dp_71=2131099860;
        public static int npc_dp_72=2131099861;
        public static int npc_dp_73=2131099862;
        public static int npc_dp_78=2131099863;
        public static int npc_dp_79=2131099864;
        public static int npc_dp_8=2131099865;
        public static int npc_dp_80=2131099866;
        public static int npc_dp_83=2131099867;
        public static int npc_dp_84=2131099868;
        public static int npc_dp_85=2131099869;
        public static int npc_dp_86=2131099870;
        public static int npc_dp_89=2131099871;
        public static int npc_dp_9=2131099872;
        public static int npc_dp_91=2131099873;
        public static int npc_dp_97=2131099874;
        public static int npc_dp__12=2131099875;
        public static int npc_sp_10=2131099876;
        public static int npc_sp_12=2131099877;
        public static int npc_sp_13=2131099878;
        public static int npc_sp_15=2131099879;
        public static int npc_sp_16=2131099880;
        public static int npc_sp_17=2131099881;
        public static int npc_sp_18=2131099882;
        public static int npc_sp_24=2131099883;
        public static int npc_sp_30=2131099884;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg=2131165264;
        public static int clr_normal=2131165273;
        public static int clr_pressed=2131165274;
        public static int exit_dialog_bg=2131165275;
        public static int ic_launcher_background=2131165331;
        public static int npc_sdk_float_ic_action_cancel=2131165347;
        public static int npc_sdk_sdk__float_bg=2131165348;
        public static int scan_flashlight=2131165362;
        public static int scan_flashlight_normal=2131165363;
        public static int scan_flashlight_pressed=2131165364;
        public static int scan_image=2131165365;
        public static int scan_photo=2131165366;
        public static int scan_photo_normal=2131165367;
        public static int scan_photo_pressed=2131165368;
    }
    public static final class id {
        private id() {}
        public static int VideoView_advView=2131230726;
        public static int activity_second=2131230779;
        public static int button1_content=2131230789;
        public static int button_content=2131230791;
        public static int content=2131230799;
        public static int dialog_cancel=2131230806;
        public static int dialog_confirm=2131230807;
        public static int edit_content=2131230809;
        public static int fl_my_container=2131230814;
        public static int iamge_webdialog_exit=2131230853;
        public static int image_QrCode=2131230858;
        public static int image_content=2131230859;
        public static int layout_test=2131230875;
        public static int layout_webdialog_title=2131230876;
        public static int linear1=2131230880;
    }
    public static final class layout {
        private layout() {}
        public static int activity_second=2131427356;
        public static int activity_three=2131427357;
        public static int activity_video=2131427358;
        public static int close_video_dialog=2131427362;
        public static int crash_dialog=2131427363;
        public static int dialog_qrcode_view=2131427365;
        public static int exit_dialog=2131427366;
        public static int npc_sdk_webdialog_title=2131427388;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131492864;
        public static int ic_launcher_round=2131492865;
    }
    public static final class string {
        private string() {}
        public static int Cancel=2131558400;
        public static int DIR_data=2131558401;
        public static int Ensure=2131558402;
        public static int FILE_data_acc=2131558403;
        public static int URL_Pay_wxh5_Referer=2131558404;
        public static int URL_Realname_gameId=2131558405;
        public static int URL_listenCrash=2131558406;
        public static int URL_log_active=2131558407;
        public static int URL_log_common=2131558408;
        public static int agent=2131558436;
        public static int app_info_card=2131558438;
        public static int app_info_e=2131558439;
        public static int app_info_exit=2131558440;
        public static int app_info_exit_y=2131558441;
        public static int app_info_n=2131558442;
        public static int app_info_y=2131558443;
        public static int app_name_cn_n=2131558446;
        public static int app_name_en=2131558447;
        public static int autologin_loading=2131558448;
        public static int bottom_hint=2131558449;
        public static int button_ok=2131558450;
        public static int cancel=2131558451;
        public static int channel=2131558452;
        public static int confirm_install=2131558453;
        public static int confirm_install_hint=2131558454;
        public static int create=2131558455;
        public static int enable_data_tracking=2131558456;
        public static int globalvar=2131558458;
        public static int is_play_cg=2131558572;
        public static int msg_camera_framework_bug=2131558573;
        public static int package_app=2131558574;
        public static int package_name=2131558575;
        public static int panda0_net_errorX=2131558576;
        public static int panda0_web_loading=2131558577;
        public static int pay_bg_alpha=2131558578;
        public static int placeHolder=2131558579;
        public static int play_cg=2131558580;
        public static int resume_play_cg=2131558581;
        public static int scan_failed=2131558582;
        public static int sdk_name=2131558583;
        public static int seekbar_add=2131558585;
        public static int seekbar_minus=2131558586;
        public static int top_hint=2131558603;
    }
    public static final class style {
        private style() {}
        public static int AppBaseTheme=2131623941;
        public static int AppTheme=2131623942;
        public static int ExitDialog=2131624100;
        public static int Theme_Dialog2=2131624207;
        public static int panda0_web_dialog=2131624297;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules=2131755008;
        public static int data_extraction_rules=2131755009;
        public static int network_security_config=2131755011;
    }
}
