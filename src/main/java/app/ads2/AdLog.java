package app.ads2;

import android.util.Log;

import ads.internal.Splitter;

/**
 * Static helpers that write to the "Ads" tag; messages longer than 4000 characters go out in
 * pieces, with every piece after the first under the "Ads-cont" tag.
 */
public class AdLog {
  /** The log tag. */
  protected static final String TAG = "Ads";

  /** The log splitter instance. */
  protected static final Splitter splitter = Splitter.create(4000);

  /**
   * Append the line number of the caller's caller to the message.
   * @param message  The message to append the line number to.
   * @return The message with appended line number.
   */
  static String withLineNumber(String message) {
    // The stack here starts with getStackTrace itself, then this method, then its caller, so index
    // 3 is the caller's caller. Skipping a frame, or adding one, shifts the reported line.
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    /* Index 3 is the frame that called the method which called this one. */
    if (stack.length >= 4) {
      return message + " @" + stack[3].getLineNumber();
    } else {
      return message;
    }
  }

  /**
   * Debug to the log.
   * @param message  The debug message.
   */
  public static void debug(String message) {
    // Unlike error, info and warn, this has no null check, so a null message throws when its
    // length is read.
    if (!isLoggable(Log.DEBUG)) return;
    /* If the message is short enough, log it. Otherwise split it up. */
    if (message.length() <= 4000) {
      Log.d(TAG, message);
    } else {
      // Only the first piece uses the plain tag, so a reader can tell continuations apart. A
      // 9000-character message, for example, gives one "Ads" line and then "Ads-cont" lines.
      boolean first = true;
      for (String msg : splitter.split(message)) {
        if (first) {
          Log.d(TAG, msg);
        } else {
          Log.d(TAG + "-cont", msg);
        }
        first = false;
      }
    }
  }

  /**
   * Debug throwable output to the log.
   * @param message    The debug message.
   * @param throwable  The debug throwable.
   */
  public static void debugThrowable(String message, Throwable throwable) {
    if (!isLoggable(Log.DEBUG)) return;
    /* Just log it. */
    Log.d(TAG, message, throwable);
  }

  /**
   * Write an error to the log.
   * @param message  The error message.
   */
  public static void error(String message) {
    if (!isLoggable(Log.ERROR)) return;
    /* If the message is short enough, log it. Otherwise split it up. */
    if (message == null || message.length() <= 4000) {
      Log.e(TAG, message);
    } else {
      boolean first = true;
      for (String msg : splitter.split(message)) {
        if (first) {
          Log.e(TAG, msg);
        } else {
          Log.e(TAG + "-cont", msg);
        }
        first = false;
      }
    }
  }

  /**
   * Write an error throwable output to the log.
   * @param message    The error message.
   * @param throwable  The error throwable.
   */
  public static void errorThrowable(String message, Throwable throwable) {
    if (!isLoggable(Log.ERROR)) return;
    /* Just log it. */
    Log.e(TAG, message, throwable);
  }

  /**
   * Write an info message to the log.
   * @param message  The info message.
   */
  public static void info(String message) {
    if (!isLoggable(Log.INFO)) return;
    /* If the message is short enough, log it. Otherwise split it up. */
    if (message == null || message.length() <= 4000) {
      Log.i(TAG, message);
    } else {
      boolean first = true;
      for (String msg : splitter.split(message)) {
        if (first) {
          Log.i(TAG, msg);
        } else {
          Log.i(TAG + "-cont", msg);
        }
        first = false;
      }
    }
  }

  /**
   * Write a warning to the log.
   * @param message  The warning.
   */
  public static void warn(String message) {
    if (!isLoggable(Log.WARN)) return;
    /* If the message is short enough, log it. Otherwise split it up. */
    if (message == null || message.length() <= 4000) {
      Log.w(TAG, message);
    } else {
      boolean first = true;
      for (String msg : splitter.split(message)) {
        if (first) {
          Log.w(TAG, msg);
        } else {
          Log.w(TAG + "-cont", msg);
        }
        first = false;
      }
    }
  }

  /**
   * Write warning throwable output to the log.
   * @param message    The warning message.
   * @param throwable  The warning throwable.
   */
  public static void warnThrowable(String message, Throwable throwable) {
    if (!isLoggable(Log.WARN)) return;
    /* Just log it. */
    Log.w(TAG, message, throwable);
  }

  /**
   * Write a warning throwable to the log using the calling block line number as context.
   * @param message    The warning message.
   * @param throwable  The warning throwable.
   */
  public static void warnWithLine(String message, Throwable throwable) {
    if (!isLoggable(Log.WARN)) return;
    if (throwable != null) {
      // Both branches call withLineNumber directly from this method, which keeps the frame depth
      // at index 3 pointing at this method's caller.
      warnThrowable(withLineNumber(message), throwable);
    } else {
      warn(withLineNumber(message));
    }
  }

  /**
   * Check if logging is possible with the provided priority.
   * @param ordinal  The log priority.
   * @return True if logging is possible.
   */
  public static boolean isLoggable(int ordinal) {
    // Warnings and errors are always logged. Lower priorities depend on the tag's configured
    // level.
    return ordinal >= Log.WARN || Log.isLoggable(TAG, ordinal);
  }
}
