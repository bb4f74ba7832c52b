package com.example.spiratio;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427361;
        public static int activity_measurement = 2131427362;
        public static int activity_training = 2131427363;
        public static int activity_deflate = 2131427357;
        public static int activity_history = 2131427358;
        public static int activity_aero_info = 2131427356;
        public static int activity_info = 2131427360;
        public static int activity_image_preview = 2131427359;

        private layout() {}
    }

    public static final class id {
        public static int btn_measure = 2131230816;
        public static int btn_training = 2131230819;
        public static int btn_history = 2131230815;
        public static int btn_scale_info = 2131230818;

        public static int btn_deflate = 2131230814;
        public static int btn_training_info = 2131230820;
        public static int btn_continue = 2131230813;

        public static int btn_back = 2131230812;
        public static int btn_return_start = 2131230817;

        public static int tv_session_max = 2131231011;
        public static int measurementChart = 2131230917;
        public static int timeline_container = 2131230996;
        public static int timeline_scroll = 2131230997;

        public static int connection_dot = 2131230830;
        public static int connection_status_text = 2131230832;

        public static int root_layout = 2131230945;
        public static int aero_character = 2131230794;
        public static int aero_info = 2131230798;
        public static int aero_info_line1 = 2131230799;
        public static int aero_info_line2 = 2131230800;

        public static int tacho_view = 2131230977;
        public static int instruction_text = 2131230906;

        public static int scaleToggle = 2131230948;
        public static int pressureGauge = 2131230935;
        public static int current_required_pressure = 2131230837;
        public static int connection_indicator = 2131230831;

        // Pause / Completion Overlay
        public static int pause_overlay_on_gauge = 2131230930;
        public static int pause_timer = 2131230933;
        public static int pause_text = 2131230932;
        public static int pause_skip_button = 2131230931;
        public static int completion_overlay = 2131230827;
        public static int completion_text = 2131230828;
        
        public static int adjustment_overlay = 2131230781;
        public static int adjustment_overlay_text = 2131230782;
        public static int adjustment_message = 2131230780;

        // Counters
        public static int cycles_counter = 2131230840;
        public static int failed_jumps_counter = 2131230851;
        public static int total_jumps_counter = 2131231005;

        public static int tv_pressure_big = 2131231009;
        public static int tv_inhale_count = 2131231008;
        public static int tv_saved_max = 2131231010;
        public static int iv_thumb = 2131230909;

        public static int content_container = 2131230836;
        public static int aero_header = 2131230796;
        public static int aero_image = 2131230797;
        public static int rangeSpinner = 2131230940;
        public static int scaleSpinner = 2131230947;
        
        public static int rock_platform = 2131230944;

        public static int aero0 = 2131230783;
        public static int aero1 = 2131230784;
        public static int aero2 = 2131230785;
        public static int aero3 = 2131230786;
        public static int aero4 = 2131230787;
        public static int aero5 = 2131230788;
        public static int aero6 = 2131230789;
        public static int aero7 = 2131230790;
        public static int aero8 = 2131230791;
        public static int aero9 = 2131230792;
        public static int main_content = 2131230916;
        public static int aero_card = 2131230793;
        public static int aero_first_text = 2131230795;

        public static int info_root = 2131230903;
        public static int info_scroll = 2131230904;
        public static int info_aufbau = 2131230873;
        public static int info_aufbau_header = 2131230877;
        public static int info_aufbau_heading = 2131230878;
        public static int info_aufbau_container = 2131230875;
        public static int info_aufbau_extra = 2131230876;
        public static int info_aufbau_chevron = 2131230874;
        public static int info_aufbau_image = 2131230879;
        public static int info_aufbau_image2 = 2131230880;
        public static int info_message = 2131230889;
        public static int info_message_header = 2131230893;
        public static int info_message_heading = 2131230894;
        public static int info_message_container = 2131230891;
        public static int info_message_extra = 2131230892;
        public static int info_message_chevron = 2131230890;
        public static int info_message_image = 2131230895;
        public static int info_message_image2 = 2131230896;
        public static int info_position = 2131230897;
        public static int info_position_header = 2131230900;
        public static int info_position_heading = 2131230901;
        public static int info_position_container = 2131230899;
        public static int info_position_chevron = 2131230898;
        public static int info_position_image = 2131230902;
        public static int info_aero = 2131230867;
        public static int info_aero_header = 2131230870;
        public static int info_aero_heading = 2131230871;
        public static int info_aero_container = 2131230869;
        public static int info_aero_chevron = 2131230868;
        public static int info_aero_image = 2131230872;
        public static int info_history = 2131230881;
        public static int info_history_header = 2131230885;
        public static int info_history_heading = 2131230886;
        public static int info_history_container = 2131230883;
        public static int info_history_extra = 2131230884;
        public static int info_history_chevron = 2131230882;
        public static int info_history_image = 2131230887;
        public static int info_history_image2 = 2131230888;

        public static int image_sequence = 2131230865;

        public static int gauge_container = 2131230854;

        public static int daumen_hoch_image = 2131230841;

        public static int preview_image = 2131230936;
        public static int tvMaxValue = 2131231006;

        public static int tvTrainingDays = 2131231007;

        public static int title_text = 2131231001;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131623975;
        public static int keine_angaben = 2131623992;
        public static int anleitung_entblähen = 2131623972;
        public static int anleitung_training = 2131623974;
        public static int anleitung_messung = 2131623973;
        public static int messung_wichtig = 2131624050;
        public static int entblähen_text = 2131623988;
        public static int training_text = 2131624070;
        public static int training_title = 2131624071;
        public static int aero_info_label = 2131623964;
        public static int aero_info_line1 = 2131623965;
        public static int aero_info_line2 = 2131623966;
        public static int aero_info_desc = 2131623963;
        public static int aero_text = 2131623967;
        public static int aero_unlock_title = 2131623970;
        public static int aero_unlock_info = 2131623968;
        public static int aero_unlock_info_desc = 2131623969;
        public static int info_title = 2131623991;

        // Scale info strings
        public static int scale_info_title = 2131624057;
        public static int scale_info_desc = 2131624055;
        public static int scale_info_text = 2131624056;
        public static int scale_prompt = 2131624058;

        private string() {}
    }

    public static final class raw {
        public static int applause = 2131558400;
        public static int sprung = 2131558402;
        public static int klettern = 2131558401;

        private raw() {}
    }

    public static final class drawable {
        public static int aero_character = 2131165265;
        public static int rock_platform = 2131165320;
        public static int position = 2131165319;
        public static int teile = 2131165321;
        public static int aero_neu3 = 2131165268;
        public static int aufbau_entblaehen = 2131165277;
        public static int aufbau_messung_training = 2131165278;

        public static int aero_neu1 = 2131165266;
        public static int aero_neu2 = 2131165267;
        public static int aero_neu4 = 2131165269;
        public static int aero_neu5 = 2131165270;
        public static int aero_neu6 = 2131165271;
        public static int aero_neu7 = 2131165272;
        public static int aero_neu8 = 2131165273;
        public static int aero_neu9 = 2131165274;
        public static int aero_neu91 = 2131165275;
        public static int verbindung_geraet = 2131165329;
        public static int daumen_hoch = 2131165290;
        public static int ueberblaehen1 = 2131165325;
        public static int ueberblaehen2 = 2131165326;
        public static int ueberblaehen3 = 2131165327;
        public static int ueberblaehen4 = 2131165328;
        public static int ic_air = 2131165293;
        public static int aero = 2131165264;
        public static int aero_startinfo = 2131165276;
        public static int ic_history = 2131165301;
        public static int ic_launcher_background = 2131165302;
        public static int ic_launcher_foreground = 2131165303;
        public static int ic_chevron = 2131165300;
        public static int ic_measurement = 2131165304;
        public static int bg_title = 2131165280;
        public static int ic_training = 2131165305;
        public static int bg_card = 2131165279;
        public static int gradient_button = 2131165292;
        public static int gradient_background = 2131165291;
        public static int connection_dot_shape = 2131165289;

        private drawable() {}
    }

    public static final class dimen {
        public static int ueberblaehen_height = 2131099771;
        public static int ueberblaehen_width = 2131099772;

        private dimen() {}
    }

    public static final class style {
        public static int Theme_Spiratio = 2131689752;
        public static int TextAppearance_Spiratio = 2131689723;
        public static int TextAppearance_Spiratio_Title = 2131689726;
        public static int TextAppearance_Spiratio_Body = 2131689724;
        public static int TextAppearance_Spiratio_SectionHeading = 2131689725;
        public static int AppButton = 2131689477;

        private style() {}
    }

    public static final class color {
        public static int Text_Buttons = 2131034113;
        public static int spiratio_background = 2131034199;
        public static int Buttons = 2131034112;

        private color() {}
    }

    public static final class xml {
        // Android backup rules files
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        public static int spiratio = 2131492866;
        public static int spiratio_foreground = 2131492867;
        public static int spiratio_round = 2131492868;

        private mipmap() {}
    }
}
