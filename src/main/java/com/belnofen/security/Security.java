/*
 * Keeps one shared instance that starts the native security layer and hands out the HTTP and
 * encryption helpers. init runs the native initializer once and keeps its result; on success it
 * turns on Http and calls the optional callback. On failure it shows a retry dialog that runs the
 * same init again. The helpers are created the first time they are asked for.
 */
package com.belnofen.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belnofen.security.call.InitCall;
import com.belnofen.security.encrypt.Encrypt;
import com.belnofen.security.http.Http;
import com.belnofen.security.util.Logger;
import com.xieqing.yfoo.nativesecurity.SecurityJNI;

/**
 * App内防护
 */

public class Security {

  private static final Security sSecurity = new Security();
  public static Context context;

  private boolean mIsInit;
  private Http mHttp;
  private Encrypt mEncrypt;

  public static Security getInstance() {
    return sSecurity;
  }

  public void init(Context context) {
    init(context, null);
  }

  public void init(Context context, InitCall call) {
    // Once native init has succeeded, later calls skip it and only report success to the callback.
    if (mIsInit) {
      if (call != null) {
        call.succeed();
      }
    } else {
      // Set before native init so that Logger can read the app's debuggable flag while init runs.
      Security.context = context;
      mIsInit = SecurityJNI.nativeInit(context);
      Logger.d("init result " + mIsInit);
      if (mIsInit) {
        // Without this flag, Http's get and post only log an error and send nothing.
        Http.init();
        if (call != null) {
          call.succeed();
        }
      } else {
        new AlertDialog.Builder(context)
                .setTitle("温馨提示")
                .setMessage("初始化失败，可能因为网络波动或开启了VPN，请重试")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Retries with the same context and callback, so each failure shows a new
                    // dialog.
                    init(context, call);
                    dialog.dismiss();
                  }
                })
                .show();
      }
    }
  }

  public boolean isInit() {
    return mIsInit;
  }

  public Http getHttp() {
    if (mHttp == null) {
      mHttp = new Http();
    }
    return mHttp;
  }

  public Encrypt getEncrypt() {
    if (mEncrypt == null) {
      mEncrypt = new Encrypt();
    }
    return mEncrypt;
  }

}
