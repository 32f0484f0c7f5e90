package od.ua.karaoke.singcam;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f020000;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_round = 0x7f010001;
        private mipmap() {}
    }
}
