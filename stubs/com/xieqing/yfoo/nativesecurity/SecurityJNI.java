/*
 * Stand-in for the native security library (JNI and its .so), which no registry serves. It does
 * the same jobs in plain Java: the init check, verified GET/POST requests, and the AES encryption
 * of request data and its reverse. The key is the stand-in's own.
 */
package com.xieqing.yfoo.nativesecurity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * native层：初始化检查、带校验的请求、加解密
 */

public class SecurityJNI {

  private static final byte[] KEY = "belnofen-stub-16".getBytes(StandardCharsets.UTF_8);
  private static final String HEADER_TIMESTAMP = "X-Security-Timestamp";
  private static final String HEADER_SIGN = "X-Security-Sign";

  /**
   * Succeeds only with an active network that is not a VPN.
   */
  public static boolean nativeInit(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = manager.getActiveNetwork();
    NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
    return capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
  }

  /**
   * With encrypt, the query string is sent as ciphertext.
   */
  public static String nativeGETWithHeader(String url, HashMap<String, String> headers, boolean encrypt) {
    int query = url.indexOf('?');
    String data = query < 0 ? "" : url.substring(query + 1);
    if (encrypt && !data.isEmpty()) {
      data = encrypt(data);
      url = url.substring(0, query + 1) + data;
    }
    return request("GET", url, null, headers, data);
  }

  public static String nativePOSTWithHeader(String url, String data, HashMap<String, String> headers, boolean encrypt) {
    if (data == null) {
      data = "";
    }
    if (encrypt) {
      data = encrypt(data);
    }
    return request("POST", url, data, headers, data);
  }

  /**
   * Text that isn't this layer's ciphertext gives an empty string.
   */
  public static String nativeDecrypt(String src) {
    try {
      byte[] bytes = Base64.getUrlDecoder().decode(src.trim());
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(bytes, 16)));
      return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | RuntimeException e) {
      return "";
    }
  }

  private static String encrypt(String src) {
    try {
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(src.getBytes(StandardCharsets.UTF_8));
      byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
      System.arraycopy(encrypted, 0, out, 16, encrypted.length);
      return Base64.getUrlEncoder().encodeToString(out);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Sends the caller's headers, then the verification headers: a timestamp and an HMAC-SHA256 of
   * the timestamp and the data as sent.
   */
  private static String request(String method, String url, String body, HashMap<String, String> headers, String data) {
    int code;
    String src;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      String timestamp = String.valueOf(System.currentTimeMillis());
      connection.setRequestProperty(HEADER_TIMESTAMP, timestamp);
      connection.setRequestProperty(HEADER_SIGN, sign(timestamp + data));
      if (body != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      code = connection.getResponseCode();
      InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      src = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      connection.disconnect();
    } catch (IOException e) {
      code = -1;
      src = "";
    }
    try {
      return new JSONObject().put("code", code).put("src", src).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String sign(String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

}
