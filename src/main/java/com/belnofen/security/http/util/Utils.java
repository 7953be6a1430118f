package com.belnofen.security.http.util;

import com.belnofen.security.http.entity.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求结果工具类
 */

public class Utils {

  /**
   * Reads the native layer's result, {"code": ..., "src": ...}; a result that can't be read gives
   * code -1.
   */
  public static ResponseData getResponseData(String result) {
    try {
      JSONObject json = new JSONObject(result);
      return new ResponseData(json.getInt("code"), json.optString("src"));
    } catch (JSONException e) {
      return new ResponseData(-1, result);
    }
  }

  public static boolean isResponseSucceed(int code) {
    return code >= 200 && code < 300;
  }

}
