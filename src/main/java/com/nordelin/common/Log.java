/*
 * Static logging facade over android.util.Log with one shared level, set by initLogLevel or
 * setLevel. Each d, w and e overload returns android.util.Log's result, or -1 when the message is
 * suppressed.
 */
package com.nordelin.common;

import com.nordelin.ads.Env;
import com.nordelin.ads.ErrorCode;

/**
 * A message is written only when android.util.Log allows tag "NordeLin" at that priority and
 * sLevel is at least the message's level. It starts SILENT, so nothing is logged until
 * initLogLevel runs.
 */
public class Log
{
  /**
   * Declaration order is the severity order used by every check: a level passes when sLevel is
   * that level or any constant declared after it.
   */
  public enum Level
  {
    SILENT, ERROR, WARNING, DEBUG
  } 

  private static final String LOGTAG = "NordeLin";
  private static Level sLevel = Level.SILENT;

  /**
   * debugEnabled takes precedence over env; when it is false, env must be non-null because equals
   * is called on it.
   */
  public static void initLogLevel(final Env env, final boolean debugEnabled)
  {
    if (debugEnabled)
    {
      setLevel(Level.DEBUG);
    }
    else
    {
      // Configure logging
      if (env.equals(Env.DEVELOPMENT))
      {
        setLevel(Level.DEBUG);
      }
      else if (env.equals(Env.TEST))
      {
        setLevel(Level.WARNING);
      }
      else
      {
        setLevel(Level.SILENT);
      }
    }
  }
  
  public static void setLevel(final Level level)
  {
    sLevel = level;
  }

  public static int d(final String message)
  {
    return d(message, null);
  }

  public static int d(final String message, final Throwable throwable)
  {
    if (android.util.Log.isLoggable(LOGTAG, android.util.Log.DEBUG))
    {
      // compareTo > -1 means sLevel is DEBUG itself, the only constant at or after DEBUG.
      if (sLevel.compareTo(Level.DEBUG) > -1)
      {
        return android.util.Log.d(LOGTAG, message, throwable);
      }
    }
    return -1;
  }

  public static int w(final String message)
  {
    return w(message, null);
  }

  public static int w(final String message, final Throwable throwable)
  {
    if (android.util.Log.isLoggable(LOGTAG, android.util.Log.WARN))
    {
      // Passes when sLevel is WARNING or DEBUG.
      if (sLevel.compareTo(Level.WARNING) > -1)
      {
        return android.util.Log.w(LOGTAG, message, throwable);
      }
    }
    return -1;
  }

  public static int e(final String message)
  {
    if (android.util.Log.isLoggable(LOGTAG, android.util.Log.ERROR))
    {
      // Passes at every level except SILENT.
      if (sLevel.compareTo(Level.ERROR) > -1)
      {
        return android.util.Log.e(LOGTAG, message);
      }
    }
    return -1;
  }

  public static int e(final ErrorCode errorCode)
  {
    return e(errorCode, null);
  }

  public static int e(final ErrorCode errorCode, final Throwable throwable)
  {
    if (android.util.Log.isLoggable(LOGTAG, android.util.Log.ERROR))
    {
      if (sLevel.compareTo(Level.ERROR) > -1)
      {
        if (throwable == null)
        {
          return android.util.Log.e(LOGTAG, errorCode.toString());
        }
        else
        {
          // When a throwable is given, its localized message is logged in place of the error code.
          return android.util.Log.e(LOGTAG, throwable.getLocalizedMessage(), throwable);
        }
      }
    }
    return -1;
  }
}
