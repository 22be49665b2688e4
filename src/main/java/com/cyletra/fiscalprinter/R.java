package com.cyletra.fiscalprinter;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static final int black = 2131034145;
        public static final int white = 2131034890;
        public static final int cyletra_slate = 2131034212;
        public static final int cyletra_green = 2131034210;
        public static final int cyletra_muted = 2131034211;
        public static final int cyletra_border = 2131034207;
        public static final int cyletra_background = 2131034206;
        public static final int cyletra_dark = 2131034208;
        public static final int cyletra_success = 2131034213;
        public static final int cyletra_error = 2131034209;
        public static final int cyletra_warning = 2131034214;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 2131689500;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_background = 2131165325;
        public static final int ic_launcher_foreground = 2131165326;
        public static final int cyletra_launcher_icon = 2131165319;
        public static final int ic_cyletra_notification = 2131165323;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int printservice = 2131886082;
    }

    public static final class style {
        private style() {}
        public static final int Theme_CyletraFiscalPrinter = 2131755559;
    }
}
