package com.zenvalin.basicslib;

import android.util.Log;

/**
 * Static logging front-end over android.util.Log. The tag is the simple name of the calling class
 * and the message is prefixed with the calling method's name, both taken from the stack trace.
 * Callers test the level flags before building a message; each method also checks its own flag.
 * The defaults follow the platform's default loggable level (INFO and above).
 */
public class Logger {

    public static boolean VERBOSE = false;
    public static boolean DEBUG = false;
    public static boolean INFO = true;
    public static boolean WARNING = true;
    public static boolean ERROR = true;

    /**
     * Logs the name of the calling method only.
     */
    public static void v() {
        if (VERBOSE) log(Log.VERBOSE, null);
    }

    public static void v(String message) {
        if (VERBOSE) log(Log.VERBOSE, message);
    }

    public static void d(String message) {
        if (DEBUG) log(Log.DEBUG, message);
    }

    public static void i(String message) {
        if (INFO) log(Log.INFO, message);
    }

    public static void w(String message) {
        if (WARNING) log(Log.WARN, message);
    }

    public static void e(String message) {
        if (ERROR) log(Log.ERROR, message);
    }

    /**
     * Always called directly from one of the public methods above, so the caller's frame is the
     * third one: [0] log, [1] v/d/i/w/e, [2] the caller.
     */
    private static void log(int priority, String message) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String tag = "Logger";
        String method = "";
        if (stack.length > 2) {
            String className = stack[2].getClassName();
            tag = className.substring(className.lastIndexOf('.') + 1);
            method = stack[2].getMethodName() + "()";
        }
        Log.println(priority, tag, message == null ? method : method + ": " + message);
    }
}
