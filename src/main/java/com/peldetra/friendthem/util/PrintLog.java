/*
 * Logging facade whose v and e overloads have empty bodies and so drop every message, while the
 * printIgnoreBuildType overloads write at error level through android.util.Log, passing the tag
 * and message through Utils.nullToEmpty.
 */
package com.peldetra.friendthem.util;

import android.util.Log;

public class PrintLog {

    public static void v(String tag, String message) {
    }

    public static void v(String tag, byte[] message) {
    }

    public static void e(String tag, String message) {
    }

    public static void e(String tag, Throwable e) {
    }

    public static void printIgnoreBuildType(String tag, String message) {
        Log.e(Utils.nullToEmpty(tag), Utils.nullToEmpty(message));
    }

    public static void printIgnoreBuildType(String tag, Throwable e) {
        Log.e(Utils.nullToEmpty(tag), "Exception", e);
    }

     public static void printIgnoreBuildType(String tag, byte[] message) {
         // Nothing is logged for a null or empty array; otherwise the bytes are decoded with the
         // platform default charset.
         if(message != null) {
             if(message.length > 0) {
                 Log.e(Utils.nullToEmpty(tag), Utils.nullToEmpty(new String(message)));
             }
         }
     }

}
