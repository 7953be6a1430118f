/*
 * Receives a request's outcome: whether it succeeded, plus its code and text.
 */
package com.belnofen.security.http.call;

import com.belnofen.security.http.entity.ResponseData;

/**
 * 请求结果回调
 */

public interface ResponseCall {

  void onResponse(boolean succeed, ResponseData data);

}
