package vn.io.mypc;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165328;
        public static int ic_launcher_fg = 2131165329;

        private drawable() {}
    }

    public static final class id {
        public static int changeServer = 2131230817;
        public static int connectManual = 2131230829;
        public static int error = 2131230878;
        public static int login = 2131230936;
        public static int logout = 2131230937;
        public static int manual = 2131230939;
        public static int password = 2131231036;
        public static int pcs = 2131231040;
        public static int refresh = 2131231052;
        public static int scan = 2131231065;
        public static int server = 2131231085;
        public static int status = 2131231114;
        public static int toolbar = 2131231154;
        public static int web = 2131231181;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_pair = 2131427358;

        private layout() {}
    }

    public static final class menu {
        public static int main = 2131558400;

        private menu() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int bad_address = 2131755039;
        public static int camera_needed = 2131755053;
        public static int change_server = 2131755054;
        public static int connect_failed = 2131755059;
        public static int download_started = 2131755062;
        public static int lan_hint = 2131755071;
        public static int none_found = 2131755185;
        public static int password = 2131755186;
        public static int pick_file = 2131755192;
        public static int refresh = 2131755193;
        public static int scan_qr = 2131755194;
        public static int searching = 2131755197;
        public static int type_address = 2131755203;
        public static int using_server = 2131755204;
        public static int download_failed = 2131755061;
        public static int login = 2131755082;
        public static int login_title = 2131755083;
        public static int logging_in = 2131755081;
        public static int logout = 2131755084;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyPC = 2131821172;

        private style() {}
    }

    public static final class color {
        public static int card = 2131034155;
        public static int cream = 2131034160;
        public static int ink = 2131034209;
        public static int jade = 2131034210;

        private color() {}
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {}
    }
}
