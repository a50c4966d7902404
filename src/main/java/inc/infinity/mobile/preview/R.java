package inc.infinity.mobile.preview;

/**
 * Resource id namespace for the Android build.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int activityBackground = 0x7f06001b;
        public static int colorPrimary = 0x7f060033;
        public static int iconBackground = 0x7f060070;
        public static int splashscreen_background = 0x7f0603bb;
    }

    public static final class drawable {
        private drawable() {}
        public static int assets_brand_crest = 0x7f080077;
        public static int assets_chat_horizon = 0x7f080078;
        public static int assets_chat_voicecardfigmabackground = 0x7f080079;
        public static int assets_librarysamples_burstcrown = 0x7f08007a;
        public static int assets_librarysamples_burstportrait = 0x7f08007b;
        public static int assets_librarysamples_galaxytall = 0x7f08007c;
        public static int assets_librarysamples_galaxywide = 0x7f08007d;
        public static int assets_librarysamples_latticesliver = 0x7f08007e;
        public static int assets_librarysamples_latticesquare = 0x7f08007f;
        public static int assets_librarysamples_lighthouseportrait = 0x7f080080;
        public static int assets_librarysamples_lighthouseshore = 0x7f080081;
        public static int assets_librarysamples_metalcinema = 0x7f080082;
        public static int assets_librarysamples_metalpanorama = 0x7f080083;
        public static int assets_models_cardglow = 0x7f080084;
        public static int assets_models_cardvoice = 0x7f080085;
        public static int assets_previews_sdxllightning4stepq40_0 = 0x7f080086;
        public static int assets_previews_stablediffusionv15coremlpalettized_0 = 0x7f080087;
        public static int assets_previews_stablediffusionv15coremlpalettized_1 = 0x7f080088;
        public static int assets_previews_stablediffusionv15coremlpalettized_2 = 0x7f080089;
        public static int assets_previews_stablediffusionv15coremlpalettized_3 = 0x7f08008a;
        public static int assets_previews_stablediffusionv15qnns8elite_0 = 0x7f08008b;
        public static int assets_previews_stablediffusionv15qnns8elite_1 = 0x7f08008c;
        public static int assets_previews_stablediffusionv15qnns8elite_2 = 0x7f08008d;
        public static int assets_previews_stablediffusionv15qnns8elite_3 = 0x7f08008e;
        public static int ic_launcher_background = 0x7f080103;
        public static int node_modules_exporouter_assets_arrow_down = 0x7f08019a;
        public static int node_modules_exporouter_assets_arrow_right = 0x7f08019b;
        public static int node_modules_exporouter_assets_checkmark = 0x7f08019c;
        public static int node_modules_exporouter_assets_error = 0x7f08019d;
        public static int node_modules_exporouter_assets_file = 0x7f08019e;
        public static int node_modules_exporouter_assets_forward = 0x7f08019f;
        public static int node_modules_exporouter_assets_pkg = 0x7f0801a0;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f0801a1;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f0801a2;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f0801a3;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0801a4;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f0801a5;
        public static int node_modules_exporouter_assets_sitemap = 0x7f0801a6;
        public static int node_modules_exporouter_assets_unmatched = 0x7f0801a7;
        public static int rn_edit_text_material = 0x7f0801b9;
        public static int splashscreen_logo = 0x7f0801bb;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 0x7f0b0049;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_background = 0x7f100001;
        public static int ic_launcher_foreground = 0x7f100002;
        public static int ic_launcher_monochrome = 0x7f100003;
        public static int ic_launcher_round = 0x7f100004;
    }

    public static final class raw {
        private raw() {}
        public static int assets_brand_infinitywordmark = 0x7f120000;
        public static int assets_chat_addback = 0x7f120001;
        public static int assets_chat_addforward = 0x7f120002;
        public static int assets_chat_addimagegeneration = 0x7f120003;
        public static int assets_chat_addmodels = 0x7f120004;
        public static int assets_chat_addphotos = 0x7f120005;
        public static int assets_chat_cube = 0x7f120006;
        public static int assets_chat_sidebardownloads = 0x7f120007;
        public static int assets_chat_sidebarlibrary = 0x7f120008;
        public static int assets_chat_sidebarmodels = 0x7f120009;
        public static int assets_chat_sidebarplus = 0x7f12000a;
        public static int assets_chat_sidebarsettings = 0x7f12000b;
        public static int assets_chat_voicemicrophone = 0x7f12000c;
        public static int assets_chat_voicewaveform = 0x7f12000d;
        public static int assets_g2p_misakiuslexicon = 0x7f12000e;
        public static int assets_models_silerovadv5 = 0x7f12000f;
        public static int assets_previews_kokoro82monnxint8_af_bella = 0x7f120010;
        public static int assets_previews_kokoro82monnxint8_af_heart = 0x7f120011;
        public static int assets_previews_kokoro82monnxint8_af_nicole = 0x7f120012;
        public static int assets_previews_kokoro82monnxint8_am_fenrir = 0x7f120013;
        public static int assets_previews_kokoro82monnxint8_am_michael = 0x7f120014;
        public static int assets_previews_kokoro82monnxint8_am_puck = 0x7f120015;
        public static int keep = 0x7f120016;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120017;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120018;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120019;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f12001a;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f12001b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f12001c;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f12001d;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f12001e;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f12001f;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f120020;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f120021;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f120022;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120023;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120024;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120025;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120026;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120027;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120028;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120029;
        public static int node_modules_expogooglefonts_ebgaramond_400regular_ebgaramond_400regular = 0x7f12002a;
        public static int node_modules_expogooglefonts_ebgaramond_400regular_italic_ebgaramond_400regular_italic = 0x7f12002b;
        public static int node_modules_expogooglefonts_ebgaramond_500medium_ebgaramond_500medium = 0x7f12002c;
        public static int node_modules_expogooglefonts_ebgaramond_500medium_italic_ebgaramond_500medium_italic = 0x7f12002d;
        public static int node_modules_expogooglefonts_ebgaramond_600semibold_ebgaramond_600semibold = 0x7f12002e;
        public static int node_modules_expogooglefonts_ebgaramond_600semibold_italic_ebgaramond_600semibold_italic = 0x7f12002f;
        public static int node_modules_expogooglefonts_ebgaramond_700bold_ebgaramond_700bold = 0x7f120030;
        public static int node_modules_expogooglefonts_ebgaramond_700bold_italic_ebgaramond_700bold_italic = 0x7f120031;
        public static int node_modules_expogooglefonts_ebgaramond_800extrabold_ebgaramond_800extrabold = 0x7f120032;
        public static int node_modules_expogooglefonts_ebgaramond_800extrabold_italic_ebgaramond_800extrabold_italic = 0x7f120033;
        public static int node_modules_expogooglefonts_geist_400regular_geist_400regular = 0x7f120034;
        public static int node_modules_expogooglefonts_geist_500medium_geist_500medium = 0x7f120035;
        public static int node_modules_expogooglefonts_geist_600semibold_geist_600semibold = 0x7f120036;
        public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 0x7f120037;
        public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 0x7f120038;
        public static int node_modules_expogooglefonts_marcellus_400regular_marcellus_400regular = 0x7f120039;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f12003a;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f13001f;
        public static int expo_runtime_version = 0x7f1300a7;
        public static int expo_splash_screen_resize_mode = 0x7f1300a8;
        public static int expo_system_ui_user_interface_style = 0x7f1300a9;
        public static int react_native_dev_server_ip = 0x7f13018e;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f14000d;
        public static int Theme_App_SplashScreen = 0x7f14028a;
    }

}
