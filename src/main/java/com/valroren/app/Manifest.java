package com.valroren.app;

/**
 * Holds the permission name for messages sent to this package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive remote notifications from Google Play Services
         */
        public static final String C2D_MESSAGE="com.valroren.app.permission.C2D_MESSAGE";
    }
}
