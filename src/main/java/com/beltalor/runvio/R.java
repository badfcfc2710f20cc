package com.beltalor.runvio;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int live_blink=2130772001;

    public static int splash_pop=2130772019;
  }

  public static final class color {
    private color() {}

    public static int accent=2131099673;

    public static int accent2=2131099674;

    public static int bg=2131099683;

    public static int bg_bar=2131099684;

    public static int black=2131099685;

    public static int bottom_nav_colors=2131099686;

    public static int card=2131099701;

    public static int drawer_item_color=2131099759;

    public static int liveRed=2131099774;

    public static int nav_indicator=2131100429;

    public static int nav_item_color=2131100430;

    public static int panel=2131100434;

    public static int panel2=2131100435;

    public static int stroke=2131100450;

    public static int strokeSoft=2131100451;

    public static int text=2131100458;

    public static int textDim=2131100459;

    public static int white=2131100462;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge_circle=2131230842;

    public static int bg_badge_red=2131230843;

    public static int bg_banner_pill=2131230844;

    public static int bg_bottom_gradient=2131230845;

    public static int bg_bottom_nav=2131230846;

    public static int bg_btn_outline=2131230847;

    public static int bg_btn_primary=2131230848;

    public static int bg_chip_round=2131230849;

    public static int bg_chip_selected=2131230850;

    public static int bg_chip_unselected=2131230851;

    public static int bg_circle=2131230852;

    public static int bg_circle_button=2131230853;

    public static int bg_circle_button_big=2131230854;

    public static int bg_circle_inner=2131230855;

    public static int bg_circle_soft=2131230856;

    public static int bg_circle_unselected=2131230857;

    public static int bg_count_box=2131230858;

    public static int bg_count_circle=2131230859;

    public static int bg_count_small=2131230860;

    public static int bg_countdown_row=2131230861;

    public static int bg_delete_circle=2131230862;

    public static int bg_dialog_fav=2131230863;

    public static int bg_dialog_modern=2131230864;

    public static int bg_download_item=2131230865;

    public static int bg_drawer=2131230866;

    public static int bg_drawer_item=2131230867;

    public static int bg_error_pill=2131230868;

    public static int bg_feature_tag=2131230869;

    public static int bg_footer_line=2131230870;

    public static int bg_ft_badge=2131230871;

    public static int bg_ft_badge_premium=2131230872;

    public static int bg_genre_chip=2131230873;

    public static int bg_genre_normal=2131230874;

    public static int bg_genre_selected=2131230875;

    public static int bg_glass_bottom=2131230876;

    public static int bg_group_pill=2131230877;

    public static int bg_input_dark=2131230878;

    public static int bg_league_dot=2131230879;

    public static int bg_live_badge=2131230880;

    public static int bg_live_badge_premium=2131230881;

    public static int bg_match_card=2131230882;

    public static int bg_match_card_premium=2131230883;

    public static int bg_match_card_upcoming=2131230884;

    public static int bg_movie_bottom_gradient=2131230885;

    public static int bg_movie_btn_primary=2131230886;

    public static int bg_movie_btn_secondary=2131230887;

    public static int bg_movie_card=2131230888;

    public static int bg_movie_genre_chip=2131230889;

    public static int bg_movies_featured=2131230890;

    public static int bg_movies_featured_overlay=2131230891;

    public static int bg_nav_item=2131230892;

    public static int bg_pill_black=2131230893;

    public static int bg_play_big=2131230894;

    public static int bg_player_circle=2131230895;

    public static int bg_player_top_gradient=2131230896;

    public static int bg_red_btn=2131230897;

    public static int bg_search_pill=2131230898;

    public static int bg_segment_container=2131230899;

    public static int bg_segment_selected=2131230900;

    public static int bg_segment_unselected=2131230901;

    public static int bg_server_chip_selected=2131230902;

    public static int bg_server_chip_unselected=2131230903;

    public static int bg_splash_glow_inner=2131230904;

    public static int bg_splash_glow_outer=2131230905;

    public static int bg_splash_gradient=2131230906;

    public static int bg_status_dot_green=2131230907;

    public static int bg_status_pill_green=2131230908;

    public static int bg_tab_selected=2131230909;

    public static int bg_tab_unselected=2131230910;

    public static int bg_team_logo_holder=2131230911;

    public static int bg_thumb_rounded=2131230912;

    public static int bg_time_pill=2131230913;

    public static int bg_time_pill_premium=2131230914;

    public static int bg_title_pill=2131230915;

    public static int bg_toolbar_icon=2131230916;

    public static int bg_top_gradient=2131230917;

    public static int bg_vs_circle=2131230918;

    public static int bg_vs_circle_premium=2131230919;

    public static int ic_all=2131231033;

    public static int ic_arrow_back=2131231034;

    public static int ic_arrow_right=2131231036;

    public static int ic_aspect=2131231037;

    public static int ic_aspect_fill=2131231038;

    public static int ic_aspect_fit=2131231039;

    public static int ic_aspect_mini=2131231040;

    public static int ic_back=2131231041;

    public static int ic_bookmark=2131231042;

    public static int ic_brightness=2131231043;

    public static int ic_cast=2131231050;

    public static int ic_close=2131231053;

    public static int ic_copyright=2131231054;

    public static int ic_deployed=2131231055;

    public static int ic_developer=2131231056;

    public static int ic_download=2131231057;

    public static int ic_download_offline=2131231058;

    public static int ic_email=2131231059;

    public static int ic_empty_face=2131231060;

    public static int ic_exit=2131231061;

    public static int ic_forward=2131231062;

    public static int ic_fullscreen=2131231063;

    public static int ic_fullscreen_exit=2131231064;

    public static int ic_fwd_15=2131231065;

    public static int ic_google=2131231066;

    public static int ic_help=2131231067;

    public static int ic_history=2131231068;

    public static int ic_home=2131231069;

    public static int ic_join=2131231070;

    public static int ic_language=2131231072;

    public static int ic_launcher_background=2131231073;

    public static int ic_launcher_foreground=2131231074;

    public static int ic_lock=2131231075;

    public static int ic_lock_open=2131231076;

    public static int ic_logo=2131231077;

    public static int ic_maintenance=2131231081;

    public static int ic_menu=2131231082;

    public static int ic_more=2131231083;

    public static int ic_motion_play=2131231084;

    public static int ic_movie=2131231085;

    public static int ic_notice=2131231090;

    public static int ic_notification=2131231091;

    public static int ic_pause=2131231096;

    public static int ic_pause_circle=2131231097;

    public static int ic_pip=2131231098;

    public static int ic_play=2131231099;

    public static int ic_play_circle=2131231100;

    public static int ic_privacy=2131231101;

    public static int ic_profile=2131231102;

    public static int ic_rew_5=2131231103;

    public static int ic_rewind=2131231104;

    public static int ic_search=2131231105;

    public static int ic_settings=2131231107;

    public static int ic_share=2131231108;

    public static int ic_sports_volleyball=2131231109;

    public static int ic_star=2131231110;

    public static int ic_update=2131231111;

    public static int ic_volume=2131231112;

    public static int ic_volume_off=2131231113;

    public static int ic_wifi_off=2131231114;

    public static int img=2131231115;

    public static int nevbarlogo=2131231176;

    public static int splash_bg=2131231190;

    public static int splash_glow=2131231191;

    public static int topbarlogo=2131231195;

    public static int toplogo=2131231196;

    public static int tv_guide_24px=2131231197;
  }

  public static final class id {
    private id() {}

    public static int accountCard=2131361841;

    public static int actionRow=2131361845;

    public static int action_categoriesFragment_to_channelsFragment=2131361854;

    public static int authButtonsWrap=2131361883;

    public static int backChip=2131361889;

    public static int bottomBar=2131361898;

    public static int bottomControls=2131361899;

    public static int bottom_nav=2131361900;

    public static int bottom_nav_container=2131361901;

    public static int btnAdd=2131361912;

    public static int btnBack=2131361913;

    public static int btnBackDownloads=2131361914;

    public static int btnBackHistory=2131361915;

    public static int btnBackLogin=2131361916;

    public static int btnBackSignup=2131361917;

    public static int btnBuyPack=2131361918;

    public static int btnCancel=2131361919;

    public static int btnCast=2131361920;

    public static int btnDawnload=2131361921;

    public static int btnDelete=2131361922;

    public static int btnDownload=2131361923;

    public static int btnFav=2131361924;

    public static int btnForward=2131361925;

    public static int btnFullscreen=2131361926;

    public static int btnFwd=2131361927;

    public static int btnGetPremium=2131361928;

    public static int btnGoogleLogin=2131361929;

    public static int btnGoogleSignup=2131361930;

    public static int btnInfoFeatured=2131361931;

    public static int btnLater=2131361932;

    public static int btnLike=2131361933;

    public static int btnLock=2131361934;

    public static int btnLogin=2131361935;

    public static int btnLoginSubmit=2131361936;

    public static int btnLogout=2131361937;

    public static int btnMenu=2131361938;

    public static int btnMini=2131361939;

    public static int btnMyList=2131361940;

    public static int btnOk=2131361941;

    public static int btnOpenAd=2131361942;

    public static int btnPip=2131361943;

    public static int btnPlayFeatured=2131361944;

    public static int btnPlayPause=2131361945;

    public static int btnRetry=2131361946;

    public static int btnRew=2131361947;

    public static int btnRewind=2131361948;

    public static int btnSearch=2131361949;

    public static int btnSearchClose=2131361950;

    public static int btnSearchFav=2131361951;

    public static int btnSettings=2131361952;

    public static int btnShare=2131361953;

    public static int btnSignup=2131361954;

    public static int btnSignupSubmit=2131361955;

    public static int btnSound=2131361956;

    public static int btnStarFav=2131361957;

    public static int btnUnlockByAds=2131361958;

    public static int btnUpdate=2131361959;

    public static int btnWeb=2131361960;

    public static int card=2131361966;

    public static int categoriesFragment=2131361968;

    public static int centerControls=2131361970;

    public static int centerWrap=2131361973;

    public static int channelsFragment=2131361979;

    public static int circleRoot=2131361983;

    public static int countdownRow=2131362001;

    public static int currentStatusCard=2131362005;

    public static int detailsRoot=2131362022;

    public static int dialogRoot=2131362023;

    public static int downloadsFragment=2131362032;

    public static int drawer=2131362041;

    public static int emptyLayout=2131362052;

    public static int emptyLayoutMovies=2131362053;

    public static int emptyPremiumLayout=2131362054;

    public static int etLoginIdentity=2131362061;

    public static int etLoginPassword=2131362062;

    public static int etSearch=2131362063;

    public static int etSignupConfirmPassword=2131362064;

    public static int etSignupEmail=2131362065;

    public static int etSignupName=2131362066;

    public static int etSignupPassword=2131362067;

    public static int etSignupPhone=2131362068;

    public static int favouritesFragment=2131362122;

    public static int featuredWrap=2131362123;

    public static int footerWrap=2131362139;

    public static int fullscreenPlayerHost=2131362143;

    public static int glowInner=2131362148;

    public static int glowOuter=2131362149;

    public static int highlightsFragment=2131362159;

    public static int historyFragment=2131362160;

    public static int homeFragment=2131362163;

    public static int img=2131362174;

    public static int imgAway=2131362175;

    public static int imgEmpty=2131362176;

    public static int imgFeatured=2131362177;

    public static int imgGoogleLogin=2131362178;

    public static int imgGoogleSignup=2131362179;

    public static int imgHome=2131362180;

    public static int imgIcon=2131362181;

    public static int imgLoginLogo=2131362182;

    public static int imgLogo=2131362183;

    public static int imgPoster=2131362184;

    public static int imgPremium=2131362185;

    public static int imgProfile=2131362186;

    public static int imgRelated=2131362187;

    public static int imgSignupLogo=2131362188;

    public static int ivThumb=2131362198;

    public static int leagueWrap=2131362203;

    public static int loadingWrap=2131362214;

    public static int logoCard=2131362216;

    public static int main=2131362219;

    public static int moreFragment=2131362256;

    public static int moviesFragment=2131362258;

    public static int nav_copyright=2131362284;

    public static int nav_developer=2131362285;

    public static int nav_email=2131362286;

    public static int nav_exit=2131362287;

    public static int nav_graph=2131362288;

    public static int nav_host=2131362289;

    public static int nav_join=2131362291;

    public static int nav_notice=2131362292;

    public static int nav_share=2131362293;

    public static int nav_update=2131362294;

    public static int nav_view=2131362295;

    public static int nestedContent=2131362303;

    public static int nestedScrollMovies=2131362304;

    public static int playerContainer=2131362354;

    public static int playerLoading=2131362355;

    public static int playerOverlay=2131362356;

    public static int playerSeekbar=2131362357;

    public static int playerTopGradient=2131362358;

    public static int playerView=2131362359;

    public static int premiumCard=2131362363;

    public static int premiumHeroCard=2131362364;

    public static int progress=2131362366;

    public static int progressAds=2131362367;

    public static int progressBar=2131362368;

    public static int progressMovies=2131362369;

    public static int progressPremium=2131362370;

    public static int progressWatch=2131362371;

    public static int rbTeam1=2131362377;

    public static int rbTeam2=2131362378;

    public static int relatedHeader=2131362380;

    public static int rgTeams=2131362385;

    public static int rightIcons=2131362387;

    public static int root=2131362392;

    public static int rootMatchLayout=2131362393;

    public static int rowDownloads=2131362395;

    public static int rowEditProfile=2131362396;

    public static int rowHelp=2131362397;

    public static int rowHistory=2131362398;

    public static int rowLanguage=2131362399;

    public static int rowMyList=2131362400;

    public static int rowNotifications=2131362401;

    public static int rowPrivacy=2131362402;

    public static int rvAdUnlockPacks=2131362405;

    public static int rvCategories=2131362406;

    public static int rvChannels=2131362407;

    public static int rvChips=2131362408;

    public static int rvDownloads=2131362409;

    public static int rvFav=2131362410;

    public static int rvHighlights=2131362411;

    public static int rvHistory=2131362412;

    public static int rvMatches=2131362413;

    public static int rvMovieGenres=2131362414;

    public static int rvMovieSections=2131362415;

    public static int rvPaidPacks=2131362416;

    public static int rvRelated=2131362417;

    public static int rvSectionItems=2131362418;

    public static int rvSeeAll=2131362419;

    public static int rvServers=2131362420;

    public static int searchContainer=2131362431;

    public static int seekBar=2131362442;

    public static int segAll=2131362443;

    public static int segLive=2131362444;

    public static int segRecent=2131362445;

    public static int segRoot=2131362446;

    public static int segUpcoming=2131362447;

    public static int soundChip=2131362467;

    public static int swipeCat=2131362495;

    public static int swipeChannels=2131362496;

    public static int swipeHighlights=2131362497;

    public static int swipeRefresh=2131362498;

    public static int swipeRefreshMovies=2131362499;

    public static int switchNotifications=2131362500;

    public static int tabFav=2131362501;

    public static int tabScroll=2131362503;

    public static int teamRow=2131362519;

    public static int timeContainer=2131362538;

    public static int timerBox=2131362539;

    public static int topBar=2131362545;

    public static int topBarDownloads=2131362546;

    public static int topBarHistory=2131362547;

    public static int topControls=2131362548;

    public static int topFavBar=2131362549;

    public static int topStatusWrap=2131362551;

    public static int tvAdPackDesc=2131362565;

    public static int tvAdPackDuration=2131362566;

    public static int tvAdPackName=2131362567;

    public static int tvAdProgressLabel=2131362568;

    public static int tvAdProgressValue=2131362569;

    public static int tvAdStatus=2131362570;

    public static int tvAdsCount=2131362571;

    public static int tvApp=2131362572;

    public static int tvAway=2131362573;

    public static int tvBadge=2131362574;

    public static int tvBanner=2131362575;

    public static int tvChip=2131362576;

    public static int tvCountdownLabel=2131362577;

    public static int tvCurrent=2131362578;

    public static int tvDate=2131362579;

    public static int tvDayValue=2131362580;

    public static int tvDescription=2131362581;

    public static int tvDot=2131362582;

    public static int tvDur=2131362583;

    public static int tvDuration=2131362584;

    public static int tvEmpty=2131362585;

    public static int tvEmptyCat=2131362586;

    public static int tvEmptyChannels=2131362587;

    public static int tvEmptyFav=2131362588;

    public static int tvEmptyMovies=2131362589;

    public static int tvError=2131362590;

    public static int tvExclusive=2131362591;

    public static int tvFavTitle=2131362592;

    public static int tvFeaturedDesc=2131362593;

    public static int tvFeaturedTag=2131362594;

    public static int tvFeaturedTitle=2131362595;

    public static int tvFinished=2131362596;

    public static int tvFooter=2131362597;

    public static int tvForgotPassword=2131362598;

    public static int tvGenre=2131362599;

    public static int tvGestureOverlay=2131362600;

    public static int tvGoLogin=2131362601;

    public static int tvGoSignup=2131362602;

    public static int tvHome=2131362603;

    public static int tvHourValue=2131362604;

    public static int tvInfo=2131362605;

    public static int tvItemMeta=2131362606;

    public static int tvItemTitle=2131362607;

    public static int tvLanguageValue=2131362608;

    public static int tvLeague=2131362609;

    public static int tvLive=2131362610;

    public static int tvLoading=2131362611;

    public static int tvLoginSubtitle=2131362612;

    public static int tvLoginTitle=2131362613;

    public static int tvLogo=2131362614;

    public static int tvMessage=2131362615;

    public static int tvMeta=2131362616;

    public static int tvMinute=2131362617;

    public static int tvMinuteValue=2131362618;

    public static int tvMsg=2131362619;

    public static int tvName=2131362620;

    public static int tvPageTitle=2131362621;

    public static int tvPaidPackDesc=2131362622;

    public static int tvPaidPackDuration=2131362623;

    public static int tvPaidPackName=2131362624;

    public static int tvPaidPackPrice=2131362625;

    public static int tvPlayerTitle=2131362626;

    public static int tvPoints=2131362627;

    public static int tvPos=2131362628;

    public static int tvPremiumExpiry=2131362629;

    public static int tvPremiumNote=2131362630;

    public static int tvPremiumStatus=2131362631;

    public static int tvPremiumSub=2131362632;

    public static int tvPremiumTitle=2131362633;

    public static int tvProgress=2131362634;

    public static int tvRelatedTitle=2131362635;

    public static int tvScore=2131362636;

    public static int tvSecondValue=2131362637;

    public static int tvSectionTitle=2131362638;

    public static int tvSeeAll=2131362639;

    public static int tvSeekOverlay=2131362640;

    public static int tvSignupSubtitle=2131362641;

    public static int tvSignupTitle=2131362642;

    public static int tvStatus=2131362643;

    public static int tvSubtitle=2131362644;

    public static int tvTag=2131362645;

    public static int tvTime=2131362646;

    public static int tvTimer=2131362647;

    public static int tvTimerLabel=2131362648;

    public static int tvTitle=2131362649;

    public static int tvUserName=2131362650;

    public static int tvUserSub=2131362651;

    public static int tvVS=2131362652;

    public static int tvVersion=2131362653;

    public static int tvVs=2131362654;

    public static int upcomingWrap=2131362659;

    public static int webView=2131362674;
  }

  public static final class layout {
    private layout() {}

    public static int activity_ad_web=2131558428;

    public static int activity_channel_play=2131558429;

    public static int activity_highlights_player=2131558430;

    public static int activity_login=2131558431;

    public static int activity_main=2131558432;

    public static int activity_movie_player=2131558433;

    public static int activity_player=2131558434;

    public static int activity_premium=2131558435;

    public static int activity_see_all_movies=2131558436;

    public static int activity_signup=2131558437;

    public static int activity_splash=2131558438;

    public static int activity_topbar=2131558439;

    public static int activity_website=2131558440;

    public static int dialog_ad_unlock=2131558459;

    public static int dialog_add_favourites=2131558460;

    public static int dialog_connection=2131558461;

    public static int dialog_maintenance=2131558462;

    public static int dialog_update=2131558463;

    public static int drawer_header=2131558464;

    public static int fragment_channel_categories=2131558476;

    public static int fragment_channels=2131558477;

    public static int fragment_downloads=2131558478;

    public static int fragment_favourites=2131558479;

    public static int fragment_highlights=2131558480;

    public static int fragment_history=2131558481;

    public static int fragment_home=2131558482;

    public static int fragment_more=2131558483;

    public static int fragment_movies=2131558484;

    public static int item_ad_pack=2131558487;

    public static int item_category=2131558488;

    public static int item_category_chip=2131558489;

    public static int item_channel=2131558490;

    public static int item_download_movie=2131558491;

    public static int item_fav_match=2131558492;

    public static int item_highlight=2131558493;

    public static int item_history_movie=2131558494;

    public static int item_match_live=2131558495;

    public static int item_movie_genre=2131558496;

    public static int item_movie_poster=2131558497;

    public static int item_movie_section=2131558498;

    public static int item_paid_pack=2131558499;

    public static int item_related_movie=2131558500;

    public static int item_related_movie2=2131558501;

    public static int item_see_all_poster=2131558502;

    public static int item_server_chip=2131558503;

    public static int top_bar=2131558575;

    public static int top_bar_movie=2131558576;
  }

  public static final class menu {
    private menu() {}

    public static int menu_bottom=2131689472;

    public static int menu_drawer=2131689473;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131755008;

    public static int ic_launcher_round=2131755009;
  }

  public static final class navigation {
    private navigation() {}

    public static int nav_graph=2131820544;
  }

  public static final class string {
    private string() {}

    public static int app_name=2132017182;

    public static int default_web_client_id=2132017220;

    public static int gcm_defaultSenderId=2132017284;

    public static int google_api_key=2132017285;

    public static int google_app_id=2132017286;

    public static int google_crash_reporting_api_key=2132017287;

    public static int google_storage_bucket=2132017288;

    public static int hello_blank_fragment=2132017289;

    public static int project_id=2132017409;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Sportzo=2132082808;

    public static int FavDialogTheme=2132083011;

    public static int NavActiveIndicatorStyle=2132083032;

    public static int NavIndicatorShape=2132083033;

    public static int Theme_AppCompat_NoActionBar_FullScreen=2132083274;

    public static int Theme_Sportzo=2132083360;

    public static int Theme_Sportzo_Splash=2132083361;

    public static int countStyleSmall=2132083860;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=2132213760;

    public static int data_extraction_rules=2132213761;
  }
}
