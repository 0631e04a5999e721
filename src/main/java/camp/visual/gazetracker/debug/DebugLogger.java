/*
 * Five static pass-throughs, one per log level from verbose to error, passing tag and message
 * unchanged and adding no prefix or level filtering of their own.
 */
package camp.visual.gazetracker.debug;

import android.util.Log;

/**
 * The library's logging, over android.util.Log.
 */
public class DebugLogger {
  public static void v(String tag, String msg) {
    Log.v(tag, msg);
  }

  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void w(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void e(String tag, String msg) {
    Log.e(tag, msg);
  }
}
