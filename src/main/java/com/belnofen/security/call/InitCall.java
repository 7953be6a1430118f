/*
 * Callback run when initialization succeeds, including a repeat init after success.
 */
package com.belnofen.security.call;

/**
 * 初始化成功回调
 */

public interface InitCall {

  void succeed();

}
