package com.alvanex.cameralert;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int audioDestination = 2130903040;
        public static final int averageTypes = 2130903041;
        public static final int camTypes = 2130903042;
        public static final int cameraActionIcons = 2130903043;
        public static final int cameraActions = 2130903044;
        public static final int cams = 2130903045;
        public static final int dirIcons = 2130903046;
        public static final int dirTitles = 2130903047;
        public static final int mapShows = 2130903048;
        public static final int mapType = 2130903049;
        public static final int mapTypeIds = 2130903050;
        public static final int sounds = 2130903051;
        public static final int speedUOMs = 2130903052;
        public static final int speeds = 2130903053;
        public static final int subCamDescriptions = 2130903054;
        public static final int subCamTypeIds = 2130903055;
        public static final int subCamTypes = 2130903056;
        public static final int submitActions = 2130903057;

        private array() {
        }
    }

    public static final class color {
        public static final int beanred = 2131099681;
        public static final int black = 2131099682;
        public static final int greenapple = 2131099710;
        public static final int lightgrey = 2131099713;
        public static final int purple_200 = 2131099736;
        public static final int purple_500 = 2131099737;
        public static final int purple_700 = 2131099738;
        public static final int teal_200 = 2131099751;
        public static final int teal_700 = 2131099752;
        public static final int white = 2131099755;

        private color() {
        }
    }

    public static final class dimen {
        public static final int design_snackbar_padding_horizontal = 2131165272;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int arrow = 2131230800;
        public static final int arrow3d = 2131230801;
        public static final int arrow_circle = 2131230802;
        public static final int arrowy = 2131230803;
        public static final int average = 2131230804;
        public static final int back = 2131230805;
        public static final int camera_black = 2131230814;
        public static final int car = 2131230815;
        public static final int car2 = 2131230816;
        public static final int confirm_black = 2131230836;
        public static final int dir_both = 2131230837;
        public static final int dir_map_both = 2131230838;
        public static final int dir_map_this = 2131230839;
        public static final int dir_other = 2131230840;
        public static final int dir_this = 2131230841;
        public static final int edit_black = 2131230842;
        public static final int exit = 2131230843;
        public static final int fixed = 2131230844;
        public static final int g_logo = 2131230845;
        public static final int gallery_black = 2131230846;
        public static final int globe = 2131230847;
        public static final int ic_launcher_background = 2131230850;
        public static final int ic_launcher_foreground = 2131230851;
        public static final int ic_menu_agenda = 2131230852;
        public static final int ic_menu_camera = 2131230853;
        public static final int ic_menu_info_details = 2131230854;
        public static final int ic_menu_list = 2131230855;
        public static final int ic_menu_managecamerasv2 = 2131230856;
        public static final int ic_menu_mylocation = 2131230857;
        public static final int ic_menu_preferences = 2131230858;
        public static final int ic_menu_soundwarningsv2 = 2131230859;
        public static final int ic_menu_start_conversation = 2131230860;
        public static final int ic_menu_tracklog = 2131230861;
        public static final int ic_menu_zoomin = 2131230862;
        public static final int ic_menu_zoomout = 2131230863;
        public static final int ic_notification_icon = 2131230864;
        public static final int icon = 2131230865;
        public static final int icon_trans_50 = 2131230866;
        public static final int icon_trans_50_red = 2131230867;
        public static final int mobile = 2131230868;
        public static final int mobile_active = 2131230869;
        public static final int mobile_inactive = 2131230870;
        public static final int mylocation = 2131230871;
        public static final int os100 = 2131230884;
        public static final int os110 = 2131230885;
        public static final int os120 = 2131230886;
        public static final int os130 = 2131230887;
        public static final int os140 = 2131230888;
        public static final int os160 = 2131230889;
        public static final int os20 = 2131230890;
        public static final int os25 = 2131230891;
        public static final int os30 = 2131230892;
        public static final int os35 = 2131230893;
        public static final int os40 = 2131230894;
        public static final int os45 = 2131230895;
        public static final int os50 = 2131230896;
        public static final int os55 = 2131230897;
        public static final int os60 = 2131230898;
        public static final int os65 = 2131230899;
        public static final int os70 = 2131230900;
        public static final int os75 = 2131230901;
        public static final int os80 = 2131230902;
        public static final int os90 = 2131230903;
        public static final int paverage = 2131230904;
        public static final int pending = 2131230905;
        public static final int pfixed = 2131230906;
        public static final int pmobile = 2131230907;
        public static final int predlight = 2131230908;
        public static final int predspeed = 2131230909;
        public static final int premove = 2131230910;
        public static final int record_black = 2131230911;
        public static final int redlight = 2131230912;
        public static final int redspeed = 2131230913;
        public static final int remove_black = 2131230914;
        public static final int s_100 = 2131230915;
        public static final int s_110 = 2131230916;
        public static final int s_120 = 2131230917;
        public static final int s_130 = 2131230918;
        public static final int s_140 = 2131230919;
        public static final int s_160 = 2131230920;
        public static final int s_20 = 2131230921;
        public static final int s_25 = 2131230922;
        public static final int s_30 = 2131230923;
        public static final int s_35 = 2131230924;
        public static final int s_40 = 2131230925;
        public static final int s_45 = 2131230926;
        public static final int s_50 = 2131230927;
        public static final int s_55 = 2131230928;
        public static final int s_60 = 2131230929;
        public static final int s_65 = 2131230930;
        public static final int s_70 = 2131230931;
        public static final int s_75 = 2131230932;
        public static final int s_80 = 2131230933;
        public static final int s_90 = 2131230934;
        public static final int s_unknown = 2131230935;
        public static final int s_variable = 2131230936;
        public static final int smallsplash = 2131230937;
        public static final int splash9 = 2131230938;
        public static final int stat_cameralert = 2131230939;
        public static final int xhair = 2131230943;

        private drawable() {
        }
    }

    public static final class id {
        public static final int CurrentUser = 2131296258;
        public static final int EditLinkPwd = 2131296259;
        public static final int EditLinkUser = 2131296260;
        public static final int TextView01 = 2131296265;
        public static final int TextView02 = 2131296266;
        public static final int TextView03 = 2131296267;
        public static final int about_app = 2131296268;
        public static final int actionpane = 2131296319;
        public static final int alarmMessage = 2131296325;
        public static final int average = 2131296330;
        public static final int averageTypeList = 2131296331;
        public static final int avgtext = 2131296332;
        public static final int b_clear_log = 2131296333;
        public static final int b_download_database = 2131296334;
        public static final int b_link = 2131296335;
        public static final int b_linkaccount = 2131296336;
        public static final int b_save_to_card = 2131296337;
        public static final int b_send_email = 2131296338;
        public static final int b_subscribe = 2131296339;
        public static final int cameraBearing = 2131296344;
        public static final int cameraCheckbox = 2131296345;
        public static final int cameraDescription = 2131296346;
        public static final int cameraDetails = 2131296347;
        public static final int cameraIcon = 2131296348;
        public static final int camera_actions = 2131296349;
        public static final int camera_actions_list = 2131296350;
        public static final int camera_actions_main = 2131296351;
        public static final int camera_details = 2131296352;
        public static final int camera_picture = 2131296353;
        public static final int cameralist = 2131296354;
        public static final int cancel = 2131296355;
        public static final int crosshair = 2131296363;
        public static final int delete_all = 2131296369;
        public static final int email_log_header = 2131296373;
        public static final int exit_app = 2131296375;
        public static final int glogo = 2131296381;
        public static final int gps = 2131296382;
        public static final int gps2 = 2131296383;
        public static final int i_comment = 2131296388;
        public static final int i_logo = 2131296389;
        public static final int i_map = 2131296390;
        public static final int imageView2 = 2131296396;
        public static final int leftSpeedList = 2131296399;
        public static final int link_header = 2131296403;
        public static final int link_status = 2131296404;
        public static final int link_status_label = 2131296405;
        public static final int listBackgroundPanel = 2131296406;
        public static final int logo = 2131296409;
        public static final int mainscreen = 2131296410;
        public static final int manage_cameras = 2131296411;
        public static final int manage_cameras_scroller = 2131296412;
        public static final int manage_header = 2131296413;
        public static final int mapscreen = 2131296414;
        public static final int mySpeed = 2131296418;
        public static final int my_submissions = 2131296419;
        public static final int noButton = 2131296421;
        public static final int other_settings = 2131296429;
        public static final int ownCamCount = 2131296430;
        public static final int p_bar = 2131296431;
        public static final int p_wheel = 2131296432;
        public static final int photo = 2131296434;
        public static final int purgeOwn = 2131296437;
        public static final int record_track = 2131296439;
        public static final int rightSpeedList = 2131296441;
        public static final int seek_progress = 2131296459;
        public static final int seek_summary = 2131296460;
        public static final int seek_title = 2131296461;
        public static final int seek_value = 2131296462;
        public static final int selected_camera_type = 2131296464;
        public static final int selected_camera_type_speed = 2131296465;
        public static final int showlist = 2131296470;
        public static final int speed = 2131296473;
        public static final int speedIcon = 2131296474;
        public static final int splash = 2131296475;
        public static final int status = 2131296481;
        public static final int submissions = 2131296483;
        public static final int submit = 2131296484;
        public static final int submit_camera_type = 2131296486;
        public static final int submit_camera_type_list = 2131296487;
        public static final int support_email = 2131296488;
        public static final int t_client = 2131296489;
        public static final int t_server = 2131296490;
        public static final int t_status = 2131296491;
        public static final int thumb_image = 2131296511;
        public static final int tipText = 2131296513;
        public static final int track_count = 2131296519;
        public static final int track_status = 2131296520;
        public static final int version = 2131296525;
        public static final int voice_note = 2131296531;
        public static final int voice_note_remove = 2131296532;
        public static final int web_engine = 2131296533;
        public static final int widget30 = 2131296535;
        public static final int widget31 = 2131296536;
        public static final int widget33 = 2131296537;
        public static final int widget34 = 2131296538;
        public static final int widget36 = 2131296539;
        public static final int yesButton = 2131296542;
        public static final int zoom_left = 2131296543;
        public static final int zoom_right = 2131296544;

        private id() {
        }
    }

    public static final class layout {
        public static final int aboutapplication = 2131492892;
        public static final int cameraactions = 2131492893;
        public static final int camerapreference = 2131492894;
        public static final int customlistcell = 2131492896;
        public static final int customtoast = 2131492897;
        public static final int emailtracklog = 2131492898;
        public static final int linkuseraccount = 2131492899;
        public static final int main = 2131492900;
        public static final int managecameras = 2131492901;
        public static final int notification_layout = 2131492904;
        public static final int seekbarpreference = 2131492909;
        public static final int submissions = 2131492913;
        public static final int submitcameraaveragetype = 2131492914;
        public static final int submitcameradirection = 2131492915;
        public static final int submitcameradirfooter = 2131492916;
        public static final int submitcameraspeed = 2131492917;
        public static final int submitcameratype = 2131492918;

        private layout() {
        }
    }

    public static final class menu {
        public static final int mainmenu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_background = 2131623937;
        public static final int ic_launcher_foreground = 2131623938;
        public static final int ic_launcher_monochrome = 2131623939;
        public static final int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int abouthtml = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static final int about_app = 2131755035;
        public static final int add_photo = 2131755036;
        public static final int add_voice_note = 2131755037;
        public static final int allow_transmission = 2131755038;
        public static final int app_name = 2131755040;
        public static final int cam_average_description = 2131755041;
        public static final int cam_average_title = 2131755042;
        public static final int cam_fixed_description = 2131755043;
        public static final int cam_fixed_title = 2131755044;
        public static final int cam_mobile_description = 2131755045;
        public static final int cam_mobile_title = 2131755046;
        public static final int cam_pending_description = 2131755047;
        public static final int cam_pending_title = 2131755048;
        public static final int cam_redlight_description = 2131755049;
        public static final int cam_redlight_title = 2131755050;
        public static final int cam_redspeed_description = 2131755051;
        public static final int cam_redspeed_title = 2131755052;
        public static final int camera_actions = 2131755053;
        public static final int camera_limit = 2131755054;
        public static final int cancel = 2131755055;
        public static final int capture = 2131755056;
        public static final int clear = 2131755057;
        public static final int clear_track_log = 2131755058;
        public static final int currently_linked = 2131755077;
        public static final int database_versions_and_size_ = 2131755078;
        public static final int default_range = 2131755079;
        public static final int delete_voice_note = 2131755080;
        public static final int device = 2131755081;
        public static final int download_database = 2131755082;
        public static final int exit = 2131755083;
        public static final int gcm_defaultSenderId = 2131755084;
        public static final int glogo = 2131755085;
        public static final int google_api_key = 2131755086;
        public static final int google_app_id = 2131755087;
        public static final int google_crash_reporting_api_key = 2131755088;
        public static final int google_maps_key = 2131755089;
        public static final int google_storage_bucket = 2131755090;
        public static final int gps_positions_recorded_ = 2131755091;
        public static final int icon = 2131755092;
        public static final int if_not_accurate = 2131755093;
        public static final int keep_log = 2131755094;
        public static final int link_alvanex_account = 2131755095;
        public static final int link_to_this_device = 2131755096;
        public static final int link_user_account = 2131755097;
        public static final int list = 2131755098;
        public static final int logo = 2131755099;
        public static final int manage_cameras = 2131755100;
        public static final int map = 2131755101;
        public static final int map_settings = 2131755102;
        public static final int my_tracks = 2131755103;
        public static final int no = 2131755104;
        public static final int no_connection = 2131755105;
        public static final int no_permissions = 2131755106;
        public static final int no_submission_log_entries = 2131755107;
        public static final int none = 2131755108;
        public static final int ok = 2131755109;
        public static final int other_settings = 2131755110;
        public static final int own_cameras_on_device = 2131755111;
        public static final int permission_access_fine_location_not_granted = 2131755112;
        public static final int permission_access_fine_location_rationale = 2131755113;
        public static final int permission_available_access_fine_location = 2131755114;
        public static final int project_id = 2131755115;
        public static final int ready = 2131755116;
        public static final int record_track = 2131755117;
        public static final int remove_all_own_cameras = 2131755118;
        public static final int save_log_to_storage = 2131755119;
        public static final int server = 2131755121;
        public static final int share_track_log = 2131755122;
        public static final int sound_warnings = 2131755123;
        public static final int status = 2131755124;
        public static final int submissions = 2131755126;
        public static final int submit_camera = 2131755127;
        public static final int submit_camera_average_type = 2131755128;
        public static final int submit_camera_button = 2131755129;
        public static final int submit_camera_direction = 2131755130;
        public static final int submit_camera_speed = 2131755131;
        public static final int subscribe_at_alvanex = 2131755132;
        public static final int support_email = 2131755133;
        public static final int take_picture = 2131755134;
        public static final int track = 2131755135;
        public static final int your_pocketgps_password = 2131755136;
        public static final int your_pocketgps_user_name = 2131755137;
        public static final int zoomin = 2131755138;
        public static final int zoomout = 2131755139;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_CamerAlert2 = 2131820810;
        public static final int Theme_NoBackground = 2131820811;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;
        public static final int file_paths = 2131951618;
        public static final int preferences = 2131951619;

        private xml() {
        }
    }
}
