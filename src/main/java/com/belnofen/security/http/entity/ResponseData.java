/*
 * Holds a request's status code, fixed at construction, and its body text, which setSrc may later
 * replace.
 */
package com.belnofen.security.http.entity;

/**
 * 请求结果：HTTP状态码与返回数据
 */

public class ResponseData {

  private final int mCode;
  private String mSrc;

  public ResponseData(int code, String src) {
    mCode = code;
    mSrc = src;
  }

  public int getCode() {
    return mCode;
  }

  public String getSrc() {
    return mSrc;
  }

  public void setSrc(String src) {
    mSrc = src;
  }

}
