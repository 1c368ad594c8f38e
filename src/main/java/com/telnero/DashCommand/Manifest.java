package com.telnero.DashCommand;

// Name of the Pioneer AppRadio permission used by the build.
public final class Manifest
{
    public static final class permission
    {
        /**
         * Nested so callers write Manifest.permission.ADVANCED_APPMODE, the same shape as
         * Android's own permission constants.
         */
        public static final String ADVANCED_APPMODE="pioneer.permission.appradio.ADVANCED_APPMODE";
    }
}
