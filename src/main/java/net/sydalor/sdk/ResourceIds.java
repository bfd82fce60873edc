/*
 * Holds fixed integer resource IDs in three groups: layouts, views and drawables. SDK code reads
 * them; for example, VideoAdInjector passes DrawableIds.mute to Resources.getDrawable. Each group
 * is a nested static class of static final int fields. Some fields are set where they are declared
 * and some in a static block.
 */
package net.sydalor.sdk;

public final class ResourceIds
{

    public static final class LayoutIds
    {

        public static final int full_screen_custom_controls;
        public static final int full_screen_custom_controls_landscape;
        /**
         * Fields given a value where declared are compile-time constants, which javac copies into
         * every class that reads them, so changing one means recompiling those classes.
         */
        public static final int fullscreen_video = 2131492982;

        /**
         * Fields assigned in this static block are not compile-time constants. Other classes read
         * them at run time once LayoutIds is initialised, and they cannot serve as switch case
         * labels.
         */
        static
        {
            full_screen_custom_controls = 2131492980;
            full_screen_custom_controls_landscape = 2131492981;
        }
    }

    /**
     * ViewIds and DrawableIds both have exit_fullscreen, share, more_info and oval, with different
     * values. For example, ViewIds.share is 2131296873 and DrawableIds.share is 2131231093, so the
     * nested class named decides which ID is used.
     */
    public static final class ViewIds
    {

        /**
         * Within each group the values rise in the alphabetical order of the names, as
         * adjust_height 2131296299 is followed by adjust_width 2131296300.
         */
        public static final int adjust_height = 2131296299;
        public static final int adjust_width = 2131296300;
        /**
         * author and the other fields left blank here get their value in the static block below;
         * as blank finals each must be assigned exactly once there or the class does not compile.
         */
        public static final int author;
        public static final int auto = 2131296313;
        public static final int button = 2131296371;
        public static final int center = 2131296380;
        public static final int current_time;
        public static final int dark = 2131296429;
        public static final int description;
        public static final int end_time;
        public static final int exit_fullscreen;
        public static final int full_screen_media_controller_wrapper;
        public static final int hybrid = 2131296628;
        public static final int icon_only = 2131296635;
        public static final int learn_more;
        public static final int light = 2131296681;
        public static final int media_controller_wrapper = 2131296703;
        public static final int mediacontroller_progress;
        public static final int more_info = 2131296726;
        public static final int none = 2131296739;
        public static final int normal = 2131296740;
        public static final int oval = 2131296755;
        public static final int play_pause;
        public static final int radio = 2131296795;
        public static final int satellite = 2131296811;
        public static final int share;
        public static final int standard = 2131296910;
        public static final int terrain = 2131296957;
        public static final int text = 2131296958;
        public static final int text2 = 2131296959;
        public static final int thumbnail = 2131296969;
        public static final int time_border = 2131296971;
        public static final int time_holder = 2131296972;
        public static final int title;
        public static final int toolbar = 2131296978;
        public static final int video;
        public static final int wide = 2131297085;
        public static final int wrap_content = 2131297100;

        /**
         * Runs once when ViewIds is first initialised and assigns all twelve blank fields above
         * before any can be read from outside the class.
         */
        static
        {
            author = 2131296312;
            current_time = 2131296420;
            description = 2131296432;
            end_time = 2131296514;
            exit_fullscreen = 2131296518;
            full_screen_media_controller_wrapper = 2131296597;
            learn_more = 2131296679;
            mediacontroller_progress = 2131296706;
            play_pause = 2131296765;
            share = 2131296873;
            title = 2131296975;
            video = 2131297071;
        }
    }

    public static final class DrawableIds
    {

        public static final int common_full_open_on_phone = 2131230854;
        public static final int common_google_signin_btn_icon_dark = 2131230855;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230856;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230857;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230858;
        public static final int common_google_signin_btn_icon_disabled = 2131230859;
        public static final int common_google_signin_btn_icon_light = 2131230860;
        public static final int common_google_signin_btn_icon_light_focused = 2131230861;
        public static final int common_google_signin_btn_icon_light_normal = 2131230862;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230863;
        public static final int common_google_signin_btn_text_dark = 2131230864;
        public static final int common_google_signin_btn_text_dark_focused = 2131230865;
        public static final int common_google_signin_btn_text_dark_normal = 2131230866;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230867;
        public static final int common_google_signin_btn_text_disabled = 2131230868;
        public static final int common_google_signin_btn_text_light = 2131230869;
        public static final int common_google_signin_btn_text_light_focused = 2131230870;
        public static final int common_google_signin_btn_text_light_normal = 2131230871;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230872;
        public static final int exit_fullscreen = 2131230900;
        public static final int googleg_disabled_color_18 = 2131230914;
        public static final int googleg_standard_color_18 = 2131230915;
        public static final int gradient;
        /**
         * layer1_3x to layer44_3x sort as strings, not numbers. So layer1_3x plus one is
         * 2131230998, which is layer20_3x, not layer2_3x. Look each up by name rather than
         * computing it from an index.
         */
        public static final int layer10_3x = 2131230987;
        public static final int layer11_3x = 2131230988;
        public static final int layer12_3x = 2131230989;
        public static final int layer13_3x = 2131230990;
        public static final int layer14_3x = 2131230991;
        public static final int layer15_3x = 2131230992;
        public static final int layer16_3x = 2131230993;
        public static final int layer17_3x = 2131230994;
        public static final int layer18_3x = 2131230995;
        public static final int layer19_3x = 2131230996;
        public static final int layer1_3x = 2131230997;
        public static final int layer20_3x = 2131230998;
        public static final int layer21_3x = 2131230999;
        public static final int layer22_3x = 2131231000;
        public static final int layer23_3x = 2131231001;
        public static final int layer24_3x = 2131231002;
        public static final int layer25_3x = 2131231003;
        public static final int layer26_3x = 2131231004;
        public static final int layer27_3x = 2131231005;
        public static final int layer28_3x = 2131231006;
        public static final int layer29_3x = 2131231007;
        public static final int layer2_3x = 2131231008;
        public static final int layer30_3x = 2131231009;
        public static final int layer31_3x = 2131231010;
        public static final int layer32_3x = 2131231011;
        public static final int layer33_3x = 2131231012;
        public static final int layer34_3x = 2131231013;
        public static final int layer35_3x = 2131231014;
        public static final int layer36_3x = 2131231015;
        public static final int layer37_3x = 2131231016;
        public static final int layer38_3x = 2131231017;
        public static final int layer39_3x = 2131231018;
        public static final int layer3_3x = 2131231019;
        public static final int layer40_3x = 2131231020;
        public static final int layer41_3x = 2131231021;
        public static final int layer42_3x = 2131231022;
        public static final int layer43_3x = 2131231023;
        public static final int layer44_3x = 2131231024;
        public static final int layer4_3x = 2131231025;
        public static final int layer5_3x = 2131231026;
        public static final int layer6_3x = 2131231027;
        public static final int layer7_3x = 2131231028;
        public static final int layer8_3x = 2131231029;
        public static final int layer9_3x = 2131231030;
        public static final int learn_more_border = 2131231031;
        public static final int lower_api_thumb_image;
        public static final int more_info = 2131231051;
        /**
         * VideoAdInjector passes mute to Resources.getDrawable and casts the result to
         * AnimationDrawable, so the drawable this ID names must be an animation drawable.
         */
        public static final int mute;
        public static final int oval = 2131231070;
        public static final int pause;
        public static final int play;
        public static final int progress_background_fill = 2131231077;
        public static final int progress_fill = 2131231078;
        public static final int restart;
        public static final int seekbar_progress = 2131231091;
        public static final int share = 2131231093;
        public static final int share_image = 2131231094;
        public static final int sponsored_border = 2131231104;
        public static final int sponsored_indicator = 2131231105;
        public static final int thumb_image = 2131231120;

        /**
         * Assigns the six blank drawables: gradient, lower_api_thumb_image, mute, pause, play and
         * restart. Unlike the inline ones, these are read at run time, so a change here needs no
         * recompiling of callers.
         */
        static
        {
            gradient = 2131230916;
            lower_api_thumb_image = 2131231037;
            mute = 2131231054;
            pause = 2131231072;
            play = 2131231073;
            restart = 2131231084;
        }
    }
}
