package org.calvovex;

public final class R {
    private R() {}

    public static final class string {
        public static int audio_plugin_service_notification_text = 2131492893;
        public static int audio_plugin_service_notification_channel_description = 2131492892;

        private string() {}
    }
}
