package br.app.uautv;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int build_libvlc_revision = 0x7f050001;
        public static final int build_vlc_revision = 0x7f050002;
        public static final int err_config = 0x7f050003;
        public static final int err_list = 0x7f050004;
        public static final int loading = 0x7f050005;
        public static final int no_epg = 0x7f050006;
        public static final int tv_inactive = 0x7f050007;
    }

    public static final class layout {
        public static final int player_remote = 0x7f040000;
        public static final int surface_view = 0x7f040001;
        public static final int texture_view = 0x7f040002;
        public static final int vlc_video_layout = 0x7f040003;
    }

    public static final class id {
        public static final int player_surface_frame = 0x7f030000;
        public static final int remote_player_surface = 0x7f030001;
        public static final int remote_player_surface_frame = 0x7f030002;
        public static final int remote_subtitles_surface = 0x7f030003;
        public static final int subtitles_surface_stub = 0x7f030004;
        public static final int surface_stub = 0x7f030005;
        public static final int surface_subtitles = 0x7f030006;
        public static final int surface_video = 0x7f030007;
        public static final int texture_stub = 0x7f030008;
        public static final int texture_video = 0x7f030009;
    }

    public static final class drawable {
        public static final int banner = 0x7f020000;
        public static final int ic_fav = 0x7f020001;
        public static final int ic_ff = 0x7f020002;
        public static final int ic_launcher = 0x7f020003;
        public static final int ic_live = 0x7f020004;
        public static final int ic_movies = 0x7f020005;
        public static final int ic_pause = 0x7f020006;
        public static final int ic_play = 0x7f020007;
        public static final int ic_refresh = 0x7f020008;
        public static final int ic_replay = 0x7f020009;
        public static final int ic_rew = 0x7f02000a;
        public static final int ic_search = 0x7f02000b;
        public static final int ic_series = 0x7f02000c;
        public static final int logo_header = 0x7f02000d;
        public static final int row_bg = 0x7f02000e;
    }

    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int black = 0x7f010001;
        public static final int uau_orange = 0x7f010002;
    }

    public static final class style {
        public static final int UauTvTheme = 0x7f060000;
    }
}
