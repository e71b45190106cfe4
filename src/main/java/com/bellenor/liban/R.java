package com.bellenor.liban;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int lib_loadingViewStyle = 2130969334;
        public static int maxPaddedWidth = 2130969431;
        public static int paddedAlign = 2130969526;
        public static int progressBarMarginBottom = 2130969566;
        public static int progressBarMarginTop = 2130969567;
        public static int progressBarVisible = 2130969570;
        public static int textMarginFromProgressBar = 2130969823;
    }

    public static final class id {
        private id() {}

        public static int center = 2131296379;
        public static int left = 2131296528;
        public static int lv_inner_root = 2131296542;
        public static int lv_progress_bar = 2131296543;
        public static int lv_text = 2131296544;
        public static int right = 2131296686;
    }

    public static final class layout {
        private layout() {}

        public static int adapter_loading_view = 2131492892;
        public static int loading_view = 2131492927;
    }

    public static final class string {
        private string() {}

        public static int def_lang_abbrev = 2131820631;
        public static int detail = 2131820634;
        public static int err_connection_error_communication = 2131820639;
        public static int err_connection_error_unexpected_res = 2131820640;
        public static int err_file_error = 2131820641;
        public static int err_google_invalid_request = 2131820642;
        public static int err_google_max_elements_exceeded = 2131820643;
        public static int err_google_max_waypoint_exceeded = 2131820644;
        public static int err_google_not_found = 2131820645;
        public static int err_google_over_query_limit = 2131820646;
        public static int err_google_request_denied = 2131820647;
        public static int err_google_zero_results = 2131820648;
        public static int err_login_error = 2131820649;
        public static int err_server_error = 2131820650;
        public static int err_unknown_error = 2131820651;
        public static int error = 2131820652;
        public static int lang_abbrev = 2131820682;
        public static int loading = 2131820684;
        public static int voice_recognition_not_available = 2131820909;
        public static int warning = 2131820912;
    }

    public static final class style {
        private style() {}

        public static int LibLoadingView = 2131886395;
        public static int LibTheme = 2131886396;
        public static int LibThemeBase = 2131886397;
    }

    public static final class styleable {
        private styleable() {}

        public static int BoundedView_android_maxHeight = 1;
        public static int BoundedView_android_maxWidth = 0;
        public static int LibTheme_lib_loadingViewStyle = 0;
        public static int LoadingView_android_text = 2;
        public static int LoadingView_android_textColor = 1;
        public static int LoadingView_android_textSize = 0;
        public static int LoadingView_progressBarMarginBottom = 3;
        public static int LoadingView_progressBarMarginTop = 4;
        public static int LoadingView_progressBarVisible = 5;
        public static int LoadingView_textMarginFromProgressBar = 6;
        public static int PaddedView_maxPaddedWidth = 0;
        public static int PaddedView_paddedAlign = 1;
        public static int[] BoundedView = {16843039, 16843040};
        public static int[] LibTheme = {2130969334};
        public static int[] LoadingView = {16842901, 16842904, 16843087, 2130969566, 2130969567, 2130969570, 2130969823};
        public static int[] PaddedView = {2130969431, 2130969526};
    }
}
