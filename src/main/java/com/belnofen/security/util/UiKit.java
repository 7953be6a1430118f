/*
 * Runs a task on the main thread by posting it through a new Handler on the main looper.
 */
package com.belnofen.security.util;

import android.os.Handler;
import android.os.Looper;

/**
 * UI线程工具类
 */

public class UiKit {

  public static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

}
