/*
 * Decrypts text by handing it to the native layer's nativeDecrypt.
 */
package com.belnofen.security.encrypt;

import com.xieqing.yfoo.nativesecurity.SecurityJNI;

/**
 * 数据解密，由native层完成
 */

public class Encrypt {

  public String decrypt(String src) {
    return SecurityJNI.nativeDecrypt(src);
  }

}
