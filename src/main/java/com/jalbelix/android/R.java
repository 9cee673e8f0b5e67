package com.jalbelix.android;

public final class R {
        private R() {}

        public static final class drawable {
                public static int icon = 2131165285;
                private drawable() {}
        }

        public static final class xml {
                public static int backup_rules = 2131689472;
                private xml() {}
        }
}
