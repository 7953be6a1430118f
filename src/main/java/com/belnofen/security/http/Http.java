package com.belnofen.security.http;

import android.os.Looper;
import android.text.TextUtils;

import com.belnofen.security.Security;
import com.belnofen.security.http.call.ResponseCall;
import com.belnofen.security.http.entity.ResponseData;
import com.belnofen.security.http.util.Utils;
import com.belnofen.security.util.Logger;
import com.belnofen.security.util.UiKit;
import com.xieqing.yfoo.nativesecurity.SecurityJNI;

import java.util.HashMap;

/**
 * https/http请求
 */

public class Http {

  /**
   * Static, so it is shared by every Http instance; it is set only by Security.init and never
   * cleared.
   */
  private static boolean isInit;

  public static void init() {
    isInit = true;
  }

  /**
   * get请求，发送校验，不解密，回调不在UI线程
   * @param url url地址
   * @param call 回调
   */
  public void get(String url, ResponseCall call) {
    get(url, new HashMap<String, String>(), false, false, call);
  }

  /**
   * get请求，自动解密返回数据，回调不在UI线程
   * @param url url地址
   * @param call 回调
   */
  public void getAndDecrypt(String url, ResponseCall call) {
    get(url, new HashMap<String, String>(), true, false, call);
  }

  /**
   * get请求，发送校验，不解密，回调在UI线程
   * @param url url地址
   * @param call 回调
   */
  public void getCallUi(String url, ResponseCall call) {
    get(url, new HashMap<String, String>(), false, true, call);
  }

  /**
   * get请求，自动解密返回数据，回调在UI线程
   * @param url url地址
   * @param call 回调
   */
  public void getAndDecryptCallUi(String url, ResponseCall call) {
    get(url, new HashMap<String, String>(), true, true, call);
  }

  /**
   * get请求，发送校验，可设置是否自动解密，可设置添加头域,可选择回调UI线程，建议用上述快速调用方法
   * @param url url地址
   * @param decrypt 是否自动解密返回的数据
   * @param headers 自定义头域，校验或加密会添加头域信息，请勿覆盖
   * @param callUi 是否回调在UI线程
   * @param call 回调
   */
  public void get(String url, HashMap<String, String> headers, boolean decrypt, boolean callUi, ResponseCall call) {
    get(url, headers, true, decrypt, callUi, call);
  }

  /**
   * get请求，发送校验，可设置是否加密请求数据，可设置是否自动解密，可设置添加头域,可选择回调UI线程，建议使用上述快速调用方法
   * @param url url地址
   * @param encrypt 是否自动加密请求的数据
   * @param decrypt 是否自动解密返回的数据
   * @param headers 自定义头域，校验或加密会添加头域信息，请勿覆盖
   * @param callUi 是否回调在UI线程
   * @param call 回调
   */
  public void get(final String url, final HashMap<String, String> headers, final boolean encrypt, final boolean decrypt, final boolean callUi, final ResponseCall call) {
    // Before Security.init succeeds, the request is only logged and the callback is never invoked.
    if (isInit) {
      Logger.d("get thread：" + Thread.currentThread().getName());
      // A call from the main thread is moved to a new thread because the native request blocks.
      // From any other thread it runs synchronously on the caller's thread.
      if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            startGet(url, headers, encrypt, decrypt, callUi, call);
          }
        }).start();
      } else {
        startGet(url, headers, encrypt, decrypt, callUi, call);
      }
    } else {
      Logger.e("nativeInit not init");
    }
  }

  /**
   * Blocks until the native request returns; do not call this directly on the main thread.
   */
  public void startGet(String url, HashMap<String, String> headers, boolean encrypt, boolean decrypt, boolean callUi, ResponseCall call) {
    Logger.d("startGet thread：" + Thread.currentThread().getName());
    ResponseData responseData = Utils.getResponseData(SecurityJNI.nativeGETWithHeader(url, headers, encrypt));
    // Only a 200 response with a non-empty body is decrypted; any other response keeps its body as
    // returned.
    if (decrypt && responseData.getCode() == 200 && !TextUtils.isEmpty(responseData.getSrc())) {
      responseData.setSrc(Security.getInstance().getEncrypt().decrypt(responseData.getSrc()));
    }
    if (call != null) {
      // With callUi the callback is posted through UiKit; otherwise it runs on the request thread.
      if (callUi) {
        UiKit.post(new Runnable() {
          @Override
          public void run() {
            // Success is judged by Utils.isResponseSucceed, separately from the 200 check used for
            // decryption.
            call.onResponse(Utils.isResponseSucceed(responseData.getCode()), responseData);
          }
        });
      } else {
        call.onResponse(Utils.isResponseSucceed(responseData.getCode()), responseData);
      }
    }
  }

  /**
   * post请求，发送校验，不解密，回调不在UI线程
   * @param url url地址
   * @param data body数据
   * @param call 回调
   */
  public void post(String url, String data, ResponseCall call) {
    // Each shortcut passes a new empty header map and always requests encryption of the outgoing
    // data.
    post(url, data, new HashMap<String, String>(), false, false, call);
  }

  /**
   * post请求，自动解密返回数据，回调不在UI线程
   * @param url url地址
   * @param data body数据
   * @param call 回调
   */
  public void postAndDecrypt(String url, String data, ResponseCall call) {
    post(url, data, new HashMap<String, String>(), true, false, call);
  }

  /**
   * post请求，发送校验，不解密，回调在UI线程
   * @param url url地址
   * @param data body数据
   * @param call 回调
   */
  public void postCallUi(String url, String data, ResponseCall call) {
    post(url, data, new HashMap<String, String>(), false, true, call);
  }

  /**
   * post请求，自动解密返回数据，回调在UI线程
   * @param url url地址
   * @param data body数据
   * @param call 回调
   */
  public void postAndDecryptCallUi(String url, String data, ResponseCall call) {
    post(url, data, new HashMap<String, String>(), true, true, call);
  }

  /**
   * post请求，发送校验，可设置是否自动解密，可设置添加头域,可选择回调UI线程，建议用上述快速调用方法
   * @param url url地址
   * @param data body数据
   * @param decrypt 是否自动解密返回的数据
   * @param headers 自定义头域，校验或加密会添加头域信息，请勿覆盖
   * @param callUi 是否回调在UI线程
   * @param call 回调
   */
  public void post(String url, String data, HashMap<String, String> headers, boolean decrypt, boolean callUi, ResponseCall call) {
    // This overload always passes encrypt as true.
    post(url, data, headers, true, decrypt, callUi, call);
  }

  /**
   * post请求，发送校验，可设置是否加密请求数据，可设置是否自动解密，可设置添加头域,可选择回调UI线程，建议使用上述快速调用方法
   * @param url url地址
   * @param data body数据
   * @param encrypt 是否自动加密请求的数据
   * @param decrypt 是否自动解密返回的数据
   * @param headers 自定义头域，校验或加密会添加头域信息，请勿覆盖
   * @param callUi 是否回调在UI线程
   * @param call 回调
   */
  public void post(final String url, final String data, final HashMap<String, String> headers, final boolean encrypt, final boolean decrypt, final boolean callUi, final ResponseCall call) {
    // Same threading rules as get: work leaves the main thread, and nothing is sent before init.
    if (isInit) {
      Logger.d("post thread：" + Thread.currentThread().getName());
      if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            startPost(url, data, headers, encrypt, decrypt, callUi, call);
          }
        }).start();
      } else {
        startPost(url, data, headers, encrypt, decrypt, callUi, call);
      }
    } else {
      Logger.e("nativeInit not init");
    }
  }

  public void startPost(String url, String data, HashMap<String, String> headers, boolean encrypt, boolean decrypt, boolean callUi, ResponseCall call) {
    Logger.d("startPost thread：" + Thread.currentThread().getName());
    ResponseData responseData = Utils.getResponseData(SecurityJNI.nativePOSTWithHeader(url, data, headers, encrypt));
    // Decryption applies only to a 200 response with a non-empty body.
    if (decrypt && responseData.getCode() == 200 && !TextUtils.isEmpty(responseData.getSrc())) {
      responseData.setSrc(Security.getInstance().getEncrypt().decrypt(responseData.getSrc()));
    }
    if (call != null) {
      if (callUi) {
        UiKit.post(new Runnable() {
          @Override
          public void run() {
            call.onResponse(Utils.isResponseSucceed(responseData.getCode()), responseData);
          }
        });
      } else {
        call.onResponse(Utils.isResponseSucceed(responseData.getCode()), responseData);
      }
    }
  }

}
