package com.belmevo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130968578;
        public static int ic_launcher_background = 2130968596;
        public static int purple_200 = 2130968599;
        public static int purple_500 = 2130968600;
        public static int purple_700 = 2130968601;
        public static int push_status_error = 2130968602;
        public static int push_status_info = 2130968603;
        public static int push_status_success = 2130968604;
        public static int teal_200 = 2130968605;
        public static int teal_700 = 2130968606;
        public static int white = 2130968609;
    }

    public static final class drawable {
        private drawable() {}

        public static int agent_antigravity_mark = 2131099652;
        public static int agent_claude_mark = 2131099653;
        public static int agent_codex_mark = 2131099654;
        public static int agent_cursor_mark = 2131099655;
        public static int agent_grok_mark = 2131099656;
        public static int agent_openai_mark = 2131099657;
        public static int agent_opencode_mark = 2131099658;
        public static int ericshang_site = 2131099678;
        public static int feishu_logo = 2131099679;
        public static int home_quanemex_logo = 2131099682;
        public static int ic_apple_logo = 2131099683;
        public static int ic_compose_square = 2131099690;
        public static int ic_google_logo = 2131099691;
        public static int ic_remote_control = 2131099692;
        public static int ic_session_branch = 2131099693;
        public static int ic_session_check = 2131099760;
        public static int ic_session_chevron_down = 2131099694;
        public static int ic_session_chevrons = 2131099695;
        public static int ic_session_close = 2131099696;
        public static int ic_session_desktop = 2131099697;
        public static int ic_session_folder = 2131099698;
        public static int ic_session_refresh = 2131099699;
        public static int ic_session_terminal = 2131099700;
        public static int ic_settings_dictionary = 2131099701;
        public static int ic_windows_logo = 2131099702;
        public static int ic_x_logo = 2131099703;
        public static int logo_alibaba = 2131099704;
        public static int logo_anthropic = 2131099705;
        public static int logo_baidu = 2131099706;
        public static int logo_clawi = 2131099707;
        public static int logo_clawsimple = 2131099708;
        public static int logo_cursor = 2131099709;
        public static int logo_easyclaw = 2131099710;
        public static int logo_grok = 2131099711;
        public static int logo_hermes = 2131099712;
        public static int logo_kiloclaw = 2131099713;
        public static int logo_minimax = 2131099714;
        public static int logo_openai = 2131099715;
        public static int logo_openclaw = 2131099716;
        public static int logo_belmevo = 2131099717;
        public static int logo_tencent = 2131099718;
        public static int quanemex_pin = 2131099719;
        public static int quanemex_ring_hand = 2131099720;
        public static int quanemex_ring_hero = 2131099721;
        public static int onboarding_remote_drawer = 2131099735;
        public static int pin_card_integrated = 2131099736;
        public static int belmevo_logo = 2131099737;
        public static int push_grok_mark = 2131099738;
        public static int push_status_approval = 2131099739;
        public static int push_status_async = 2131099740;
        public static int push_status_attention = 2131099741;
        public static int push_status_complete = 2131099742;
        public static int push_status_ended = 2131099743;
        public static int push_status_expiry = 2131099744;
        public static int push_status_failure = 2131099745;
        public static int push_status_login = 2131099746;
        public static int push_status_payment = 2131099747;
        public static int push_status_question = 2131099748;
        public static int push_status_reminder = 2131099749;
        public static int push_status_reply = 2131099750;
        public static int push_status_scheduled = 2131099751;
        public static int push_status_undelivered = 2131099752;
        public static int shang_portrait = 2131099753;
    }

    public static final class id {
        private id() {}

        public static int push_body = 2131165281;
        public static int push_source = 2131165282;
        public static int push_status = 2131165283;
        public static int push_subtitle = 2131165284;
        public static int push_title = 2131165285;
    }

    public static final class layout {
        private layout() {}

        public static int notification_event = 2131296263;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492867;
        public static int gcm_defaultSenderId = 2131492912;
        public static int google_api_key = 2131492913;
        public static int google_app_id = 2131492914;
        public static int google_crash_reporting_api_key = 2131492915;
        public static int google_storage_bucket = 2131492916;
        public static int project_id = 2131492988;
        public static int chat_attach_files = 2131493120;
        public static int grok_projects_retry = 2131493121;
        public static int grok_voice_empty = 2131493122;
        public static int home_retry = 2131493123;
        public static int label_claude_final_fix = 2131493124;
        public static int label_codex_final_fix = 2131493125;
        public static int label_openclaw_final_fix = 2131493126;
        public static int label_subclaw_final_fix = 2131493127;
        public static int modal_loading = 2131493128;
        public static int remote_title = 2131493129;
        public static int voice_busy_elsewhere = 2131493130;
        public static int voice_completion_failed = 2131493131;
        public static int voice_mic_denied = 2131493132;
    }

    public static final class style {
        private style() {}

        public static int Theme_Belmevo = 2131558409;
    }

    public static final class xml {
        private xml() {}

        public static int agent_file_share_paths = 2131689472;
        public static int backup_rules = 2131689473;
        public static int data_extraction_rules = 2131689475;
        public static int shortcuts = 2131689477;
    }
}
