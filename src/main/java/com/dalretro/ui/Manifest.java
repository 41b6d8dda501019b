package com.dalretro.ui;

/**
 * Constant holder only. The name is this package followed by ".permission.C2D_MESSAGE".
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission required to receive GCM messages
         */
        public static final String C2D_MESSAGE="com.dalretro.ui.permission.C2D_MESSAGE";
    }
}
