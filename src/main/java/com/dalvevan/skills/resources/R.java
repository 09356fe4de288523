package com.dalvevan.skills.resources;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int app_icon_round = 2130837505;
        public static final int close = 2130837506;
        public static final int ic_launcher_background = 2130837507;
        public static final int ic_launcher_foreground = 2130837508;
    }

    public static final class id {
        public static final int btnClose = 2131099651;
        public static final int progressBar = 2131099650;
        public static final int root = 2131099648;
        public static final int subtitles = 2131099652;
        public static final int videoView = 2131099649;
    }

    public static final class layout {
        public static final int activity_video_player = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class style {
        public static final int UnityThemeSelector = 2131034112;
    }
}
