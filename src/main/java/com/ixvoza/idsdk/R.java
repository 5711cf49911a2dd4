package com.ixvoza.idsdk;

public final class R {

    private R() {}

    public static final class color {
        public static final int checkbox_color = 0x7f060039;
        public static final int colorSecondaryOnDark = 0x7f06003f;
        public static final int colorSecondary = 0x7f06003e;
        public static final int white = 0x7f06035b;
        public static final int darkActivityBackground = 0x7f06005c;
        public static final int textOnColorPrimary = 0x7f060345;
        public static final int disbale_layout = 0x7f060089;
        public static final int colorPrimaryDark = 0x7f06003c;
        public static final int accentText = 0x7f060019;
        public static final int colorPrimaryNew = 0x7f06003d;
        public static final int colorAccent = 0x7f06003a;
        public static final int main_text_color = 0x7f060249;
        public static final int backcolor = 0x7f06001e;
        public static final int primaryActivityBackground = 0x7f06032b;
        public static final int tnc_link_color = 0x7f060346;
        public static final int dark_gray = 0x7f06005d;
        public static final int sdk_background_gray = 0x7f060336;
        public static final int sdk_light_gray = 0x7f060337;
        public static final int disabled = 0x7f060088;
        public static final int idsdk_red = 0x7f060098;
        public static final int grey_dot = 0x7f060093;
        public static final int main_text_color_disabled = 0x7f06024a;
        public static final int normalText = 0x7f060326;
        public static final int black = 0x7f060024;
        public static final int colorPrimary = 0x7f06003b;
        public static final int green_dot = 0x7f060092;
        public static final int divider_color = 0x7f06008a;

        private color() {}
    }

    public static final class drawable {
        public static final int selector_primary_button = 0x7f080c58;

        private drawable() {}
    }

    public static final class font {
        public static final int vodafone_rg = 0x7f090000;

        private font() {}
    }

    public static final class id {
        public static final int frame_layout = 0x7f0a0111;
        public static final int animation_view = 0x7f0a005a;
        public static final int hide_contents = 0x7f0a0120;

        private id() {}
    }

    public static final class layout {
        public static final int activity_biometric_auth_screen = 0x7f0d001c;
        public static final int activity_onboard_biometrics = 0x7f0d001f;
        public static final int activity_idgateway_webview = 0x7f0d001e;
        public static final int activity_splash_screen = 0x7f0d0020;
        public static final int layout_hide = 0x7f0d0046;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 0x7f130023;
        public static final int biometric_popup_auth_title = 0x7f130027;
        public static final int biometric_popup_app_title = 0x7f130026;
        public static final int biometric_popup_cancel_button = 0x7f130028;
        public static final int biometric_popup_setup_title = 0x7f130029;

        private string() {}
    }

    public static final class style {
        public static final int DeeplinkTransparentTheme = 0x7f14012f;
        public static final int SCBSwitch = 0x7f14019c;
        public static final int NavBottomTheme = 0x7f14015d;
        public static final int MyTransparentTheme = 0x7f14015c;
        public static final int checkBoxStyle_welcome = 0x7f140545;
        public static final int FoneIdTheme = 0x7f140133;
        public static final int FoneIdBaseTheme = 0x7f140132;
        public static final int FoneIdThemeFullscreenTheme = 0x7f140134;

        public static final int AppTheme = 0x7f14000d;
        public static final int AppTheme_NoActionBar = 0x7f14000e;

        private style() {}

    }

    public static final class xml {
        public static final int provider_paths = 0x7f160003;
        public static final int network_security_config = 0x7f160002;

        private xml() {}
    }

}
