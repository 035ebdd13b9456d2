/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.sellenia.wamp;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.sellenia.wamp.permission.C2D_MESSAGE";
    }
}
