/*
 * Holds two public, non-final static settings that any code can read or reassign.
 */
package com.galdalio.clash.conf;

public class Constants {
    public static long USER_ACTION_SET_ID = 22378L;
    public static String APP_SECRET_KEY = "YOUR_APP_SECRET_KEY";
}
