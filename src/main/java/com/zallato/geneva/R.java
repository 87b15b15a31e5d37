package com.zallato.geneva;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131099681;

    public static int ic_launcher_zallato_background = 2131099729;

    public static int orange_50 = 2131099745;

    public static int purple_200 = 2131099754;

    public static int purple_500 = 2131099755;

    public static int purple_700 = 2131099756;

    public static int teal_200 = 2131099769;

    public static int teal_700 = 2131099770;

    public static int top_bar_light = 2131099773;

    public static int white = 2131099776;

    private color() {}
  }

  public static final class drawable {
    public static int events_tab_v2 = 2131230833;

    public static int hamburger_tab_v2 = 2131230915;

    public static int header_bell = 2131230916;

    public static int home_tab_v2 = 2131230917;

    public static int ic_launcher_background = 2131230924;

    public static int ic_launcher_foreground = 2131230925;

    public static int ic_launcher_zallato_foreground = 2131230926;

    public static int ic_stat_notification = 2131230927;

    public static int mobile_home_gray = 2131230931;

    public static int mobile_mic_gray = 2131230932;

    public static int mobile_more_gray = 2131230933;

    public static int mobile_random_gray = 2131230934;

    public static int mobile_search_gray = 2131230935;

    public static int random_tab_v2 = 2131230958;

    public static int search_tab_v2 = 2131230960;

    public static int zallato_logo = 2131230961;

    public static int zallato_logo_white = 2131230962;

    public static int streak_flame_fill = 2131230963;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    public static int ic_launcher_zallato = 2131623938;

    public static int ic_launcher_zallato_round = 2131623939;

    private mipmap() {}
  }

  public static final class raw {
    public static int zallato_loader_spin = 2131755012;

    public static int zallato_rocket_loader = 2131755013;

    public static int zallato_rocket_loader_v3 = 2131755014;

    private raw() {}
  }

  public static final class string {
    public static int ad_id_interstitial_prod = 2131820571;

    public static int ad_id_interstitial_test = 2131820572;

    public static int ad_id_rewarded_prod = 2131820573;

    public static int ad_id_rewarded_test = 2131820574;

    public static int alerts_channel_description = 2131820575;

    public static int alerts_channel_id = 2131820576;

    public static int alerts_channel_name = 2131820577;

    public static int app_name = 2131820579;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820590;

    public static int default_web_client_id = 2131820612;

    public static int events = 2131820614;

    public static int flair = 2131820670;

    public static int gcm_defaultSenderId = 2131820671;

    public static int google_api_key = 2131820672;

    public static int google_app_id = 2131820673;

    public static int google_crash_reporting_api_key = 2131820674;

    public static int google_not_supported = 2131820675;

    public static int google_sign_in_error = 2131820676;

    public static int google_storage_bucket = 2131820677;

    public static int home = 2131820678;

    public static int info_channel_description = 2131820681;

    public static int info_channel_id = 2131820682;

    public static int info_channel_name = 2131820683;

    public static int more = 2131820743;

    public static int notifications = 2131820749;

    public static int other = 2131820760;

    public static int play_streak = 2131820761;

    public static int profile = 2131820762;

    public static int project_id = 2131820763;

    public static int random = 2131820764;

    public static int search = 2131820774;

    public static int server_host_dev = 2131820777;

    public static int server_host_prod = 2131820778;

    private string() {}
  }

  public static final class style {
    public static int Theme_Geneva = 2131886411;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017154;

    public static int path_provider = 2132017157;

    private xml() {}
  }
}
