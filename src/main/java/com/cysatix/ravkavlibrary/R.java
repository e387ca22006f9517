package com.cysatix.ravkavlibrary;

/** Manually defined resource constants used by the library. */
public final class R
{
    private R() {}

    public static final class string
    {
        private string() {}

        public static int app_name = 0x7f0e001d;
    }

    public static final class xml
    {
        private xml() {}

        public static int usb_ccid_device_filter = 0x7f110004;
    }
}
