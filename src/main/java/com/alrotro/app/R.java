package com.alrotro.app;

/**
 * Resource IDs for Alrotro.
 */
public final class R {

    private R() {}

    // --- Drawable resources ---
    public static final class drawable {
        private drawable() {}

        public static int alrotro_logo = 0x7f04000e;
        public static int ic_launcher = 0x7f040000;
        public static int ic_notification = 0x7f040001;
    }

    // --- Style resources ---
    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f090000;
    }

    /** Resource XML ids. */
    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0b0000;
    }
}
