/*
 * Static logging facade. While enabled, each level method writes the message both to
 * android.util.Log and through Timber. The plain tag is the app name, optionally followed by the
 * caller's class (and method), which getTag finds by walking the current thread's stack according
 * to sMode. The Timber tag adds a level letter plus the caller's simple class name and line
 * number, taken from addExtraInfo4Tag. sMode, sEnabled and sAppName are static, so a setter call
 * changes logging for every caller in the process. HttpLogger sends OkHttp log messages to the
 * debug level.
 */
package com.pelsavio.vpn.utils;

import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

@SuppressWarnings("unused")
public class Log {
    public enum Mode{
        AppName,
        AppNameWithClass,
        AppNameWithMethod
    }

    /**
     * Read by getTag on every untagged call, so a change made through setMode applies from the
     * next call on.
     */
    private static Mode sMode = Mode.AppNameWithClass;
    /**
     * False silences both outputs at every level, including the HttpLogger messages.
     */
    private static boolean sEnabled = true;
    /**
     * Prefix of every tag that getTag builds; the tagged overloads never use it.
     */
    private static String sAppName = "TMPWP";

    public static void setEnable(boolean enabled){
        sEnabled = enabled;
    }

    public static void setMode(Mode mode){
        sMode = mode;
    }

    public static void setAppName(String appName){
        sAppName = appName;
    }

    /**
     * getTag runs twice here, once for each output, and each run walks the stack; the tagged
     * overloads skip that walk.
     */
    public static void i(String msg){
        if(sEnabled) {
            android.util.Log.i(getTag(), msg);
            Timber.tag("I/" + addExtraInfo4Tag(getTag())).i(msg);
        }
    }

    /**
     * Tagged overloads pass tag unchanged to android.util.Log and only wrap it for Timber; sMode
     * and sAppName play no part.
     */
    public static void i(String tag, String msg){
        if(sEnabled) {
            android.util.Log.i(tag, msg);
            Timber.tag("I/" + addExtraInfo4Tag(tag)).i(msg);
        }
    }

    public static void e(String msg){
        if(sEnabled) {
            android.util.Log.e(getTag(), msg);
            Timber.tag("E/" + addExtraInfo4Tag(getTag())).e(msg);
        }
    }

    public static void e(String tag, String msg){
        if(sEnabled) {
            android.util.Log.e(tag, msg);
            Timber.tag("E/" + addExtraInfo4Tag(tag)).e(msg);
        }
    }

    public static void e(String tag, String msg, Throwable t){
        if(sEnabled) {
            android.util.Log.e(tag, msg, t);
            Timber.tag("E/" + addExtraInfo4Tag(tag)).e(msg, t);
        }
    }

    public static void e(String msg, Throwable t){
        if(sEnabled) {
            android.util.Log.e(getTag(), msg, t);
            Timber.tag("E/" + addExtraInfo4Tag(getTag())).e(msg, t);
        }
    }

    public static void d(String msg){
        if(sEnabled) {
            android.util.Log.d(getTag(), msg);
            Timber.tag("D/" + addExtraInfo4Tag(getTag())).d(msg);
        }
    }

    public static void d(String tag, String msg){
        if(sEnabled) {
            android.util.Log.d(tag, msg);
            Timber.tag("D/" + addExtraInfo4Tag(tag)).d(msg);
        }
    }

    public static void v(String msg){
        if(sEnabled) {
            android.util.Log.v(getTag(), msg);
            Timber.tag("V/" + addExtraInfo4Tag(getTag())).v(msg);
        }
    }

    public static void v(String tag, String msg){
        if(sEnabled) {
            android.util.Log.v(tag, msg);
            Timber.tag("V/" + addExtraInfo4Tag(tag)).v(msg);
            }
    }

    public static void w(String msg){
        if(sEnabled) {
            android.util.Log.w(getTag(), msg);
            Timber.tag("W/" + addExtraInfo4Tag(getTag())).w(msg);
        }
    }

    public static void w(String tag, String msg){
        if(sEnabled) {
            android.util.Log.w(tag, msg);
            Timber.tag("W/" + addExtraInfo4Tag(tag)).w(msg);
        }
    }

    /**
     * Builds the tag for the untagged overloads. In AppName mode, or when the stack has fewer than
     * four frames, the result is just sAppName.
     */
    private static String getTag(){
        switch (sMode){
            case AppNameWithClass: {
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                if (stackTraceElements != null && stackTraceElements.length >= 4) {
                    String[] callerInfo = getCallerInfo(stackTraceElements);
                    return sAppName + "-" + callerInfo[0];
                }
                break;
            }
            case AppNameWithMethod: {
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                if (stackTraceElements != null && stackTraceElements.length >= 4) {
                    String[] callerInfo = getCallerInfo(stackTraceElements);
                    // For a caller com.example.ui.MainActivity in onCreate, AppNameWithClass gives
                    // TMPWP-MainActivity and this case gives TMPWP-MainActivity:onCreate.
                    return sAppName + "-" + callerInfo[0] + ":" + callerInfo[1];
                }
                break;
            }
            // AppName falls through to default and reaches the plain app name below.
            case AppName:

            default:
                break;
        }
        return sAppName;
    }

    // Returns the simple class name and method name of the first frame after the Log frames.
    private static String[] getCallerInfo(StackTraceElement[] stackTraceElements){
        // Stays Unknown when no Log frame is found, or when no frame of another class follows one.
        String[] callerInfo = new String[]{"Unknown", "Unknown"};
        // i becomes 1 at the first Log frame. After that, further Log frames (the public level
        // method) are passed over and the first frame of another class is taken. Frames before the
        // first Log frame, such as Thread.getStackTrace, are ignored.
        int i = 0;
        for(StackTraceElement element : stackTraceElements){
            String className = element.getClassName();
            if(i == 1) {
                if(!className.equals(Log.class.getName())){
                    // Keeps the last dot-separated part, so com.example.ui.MainActivity gives
                    // MainActivity; a nested class keeps its $ suffix.
                    String[] split = className.split("\\.");
                    callerInfo[0] = split[split.length-1];
                    callerInfo[1] = element.getMethodName();
                    break;
                }
            }else{
                if(className.equals(Log.class.getName())){
                    i++;
                }
            }
        }

        return callerInfo;
    }

    /**
     * Frame 0 is this method and frame 1 is the public Log method that called it, so frame 2 is
     * the code that called Log. This holds only because every level method calls this directly.
     */
    private static String addExtraInfo4Tag(String tag){
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        // With two frames or fewer there is no caller frame, and the logging call throws
        // IllegalStateException instead of logging.
        if (stackTrace.length <= 2) {
            timber.log.Timber.tag("E/Log").e("Synthetic stacktrace didn't have enough elements: are you using proguard?");
            throw new IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?");
        }

        String callerClassName = stackTrace[2].getClassName();
        int lastIndex = callerClassName.lastIndexOf('.');
        // Messages coming from HttpLogger show their class as Log$HttpLogger, because only the
        // text after the last dot is kept.
        callerClassName = lastIndex >= 0 ? callerClassName.substring(lastIndex + 1) : callerClassName;
        final int lineNumber = stackTrace[2].getLineNumber();
        // getLineNumber is negative when the frame carries no line information, and that negative
        // value appears in the tag as is.
        String extraTag = String.format("%s:%s[%s]", callerClassName, lineNumber, tag);

        return extraTag;
    }

    /**
     * HttpLoggingInterceptor hands each message it produces to log. Each message goes to Log.d
     * under the tag HttpLogger, so it is dropped while logging is disabled.
     */
    public static class HttpLogger implements HttpLoggingInterceptor.Logger {

        @Override
        public void log(String message) {
            Log.d("HttpLogger", message);
        }
    }
}
