/*
 * Drives Security's init and its Http requests end to end under Robolectric, against a local
 * HttpServer built anew for every test. The /echo handler runs on the server's own thread and
 * records the request headers and the text it received, so a test can compare what went over the
 * wire with what its callback got. Result captures one callback, and its await keeps idling the
 * main looper, because callbacks posted to the UI thread only run when that looper is idled. Name
 * order matters: job1 must find Security uninitialized, and jobs 2 to 4 each init again through
 * initializedHttp.
 */
package com.belnofen.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.belnofen.security.http.Http;
import com.belnofen.security.http.call.ResponseCall;
import com.belnofen.security.http.entity.ResponseData;
import com.belnofen.security.util.Logger;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each job through Security.getInstance(), against a server on 127.0.0.1. Security's state is
 * static, so the init test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityTest {

  private HttpServer mServer;
  /**
   * Written on the server's handler thread and read on the test thread, hence volatile; each /echo
   * request overwrites both fields.
   */
  private volatile Headers mHeaders;
  private volatile String mReceived;

  /** Records one callback and the thread that ran it. */
  static class Result implements ResponseCall {
    /**
     * Counts down on the first callback; the plain fields below are read only after await returns
     * true, and the latch's happens-before ordering makes those writes visible.
     */
    final CountDownLatch latch = new CountDownLatch(1);
    boolean succeed;
    ResponseData data;
    Thread thread;

    @Override
    public void onResponse(boolean succeed, ResponseData data) {
      this.succeed = succeed;
      this.data = data;
      // Kept so tests can tell whether a callback came on the main thread or a background one.
      thread = Thread.currentThread();
      latch.countDown();
    }

    /**
     * Polls in 10 ms slices until the deadline, idling the main looper before each slice so that
     * callbacks posted to the UI thread can run; without the idle, a main-thread delivery would
     * never arrive. For example, await(300) waits through about 30 slices, then returns false,
     * which tests use to show that no callback came.
     */
    boolean await(long millis) throws InterruptedException {
      for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
        shadowOf(Looper.getMainLooper()).idle();
        if (latch.await(10, TimeUnit.MILLISECONDS)) {
          return true;
        }
      }
      return false;
    }
  }

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port and backlog 0 takes the default; url() reads back
    // the port actually bound.
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Echoes the query of a GET, or the body of a POST.
    mServer.createContext("/echo", exchange -> {
      mHeaders = exchange.getRequestHeaders();
      String query = exchange.getRequestURI().getRawQuery();
      mReceived = "GET".equals(exchange.getRequestMethod()) ? query
          : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] body = mReceived.getBytes(StandardCharsets.UTF_8);
      // The declared length must equal the bytes written next.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    mServer.createContext("/missing", exchange -> {
      // 7 is the byte length of "missing".
      exchange.sendResponseHeaders(404, 7);
      exchange.getResponseBody().write("missing".getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    mServer.start();
  }

  @After
  public void tearDown() {
    // Stops at once, without waiting for open exchanges.
    mServer.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
  }

  private Http initializedHttp() {
    // Uses the one-argument init with a newly set up activity, then returns Security's shared
    // Http.
    Security.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
    return Security.getInstance().getHttp();
  }

  @Test
  public void job1InitFailsOnVpnThenRetrySucceeds() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
    // Gives the active network only the VPN transport, which the init check rejects.
    ShadowConnectivityManager connectivity = shadowOf(manager);
    NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    connectivity.setNetworkCapabilities(manager.getActiveNetwork(), vpn);
    // An array so the lambda can count calls: the count must stay 0 while init fails and rise once
    // per successful init.
    int[] succeeded = new int[1];
    // Before any init there is no context: the request is only logged.
    Result early = new Result();
    Security.getInstance().getHttp().get(url("/echo"), early);
    // 300 ms with the looper idled is enough to show the callback never came.
    assertFalse(early.await(300));
    // get(0) works because ShadowLog is cleared between Robolectric tests, so this is the first
    // SecurityLog entry.
    assertEquals("nativeInit not init", ShadowLog.getLogsForTag("SecurityLog").get(0).msg);

    Security.getInstance().init(activity, () -> succeeded[0]++);

    // A failed init shows a retry dialog, leaves isInit false and does not call the callback.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("温馨提示", shadowOf(dialog).getTitle());
    assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    assertFalse(Security.getInstance().isInit());
    assertEquals(0, succeeded[0]);
    Result dropped = new Result();
    // A request made while init has failed gets no callback either.
    Security.getInstance().getHttp().get(url("/echo"), dropped);
    assertFalse(dropped.await(300));

    // Switching to wifi before the retry click lets the repeated init check pass.
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    connectivity.setNetworkCapabilities(manager.getActiveNetwork(), wifi);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted; only after this are init, the callback count and the
    // dismissal checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Security.getInstance().isInit());
    assertEquals(1, succeeded[0]);
    assertFalse(dialog.isShowing());

    Security.getInstance().init(activity, () -> succeeded[0]++);
    // An init after success calls the callback again right away, with no looper idle needed.
    assertEquals(2, succeeded[0]);
    Result sent = new Result();
    Security.getInstance().getHttp().get(url("/echo?a=1"), sent);
    assertTrue(sent.await(5000));
    assertTrue(sent.succeed);
  }

  @Test
  public void job2GetSendsHeadersAndDecrypts() throws Exception {
    Http http = initializedHttp();
    HashMap<String, String> headers = new HashMap<>();
    headers.put("X-App", "demo");
    Result plain = new Result();
    // With all three flags false, the query goes out and comes back as plain text.
    http.get(url("/echo?a=1"), headers, false, false, false, plain);
    assertTrue(plain.await(5000));
    assertTrue(plain.succeed);
    assertEquals(200, plain.data.getCode());
    assertEquals("a=1", plain.data.getSrc());
    assertEquals("demo", mHeaders.getFirst("X-App"));
    // The verification headers are added alongside the caller's own.
    assertNotNull(mHeaders.getFirst("X-Security-Timestamp"));
    assertNotNull(mHeaders.getFirst("X-Security-Sign"));

    // The query goes out encrypted; the server echoes the ciphertext, which comes back decrypted.
    Result decrypted = new Result();
    http.getAndDecryptCallUi(url("/echo?a=1"), decrypted);
    assertTrue(decrypted.await(5000));
    // The server saw ciphertext, not the plain query.
    assertNotEquals("a=1", mReceived);
    assertEquals("a=1", decrypted.data.getSrc());
    // The CallUi variant delivers on the main thread, which is why await has to idle the looper.
    assertEquals(Looper.getMainLooper().getThread(), decrypted.thread);
  }

  @Test
  public void job3PostEncryptsAndDecrypts() throws Exception {
    Http http = initializedHttp();
    Result echo = new Result();
    // Non-ASCII text checks the UTF-8 round trip through encryption and back.
    http.postAndDecrypt(url("/echo"), "数据 data", echo);
    assertTrue(echo.await(5000));
    assertNotEquals("数据 data", mReceived);
    assertTrue(echo.succeed);
    assertEquals("数据 data", echo.data.getSrc());
    // Without CallUi the callback runs off the main thread.
    assertNotEquals(Looper.getMainLooper().getThread(), echo.thread);

    // Only a 200 body is decrypted: a 404 keeps its body and fails.
    Result missing = new Result();
    http.postAndDecryptCallUi(url("/missing"), "x", missing);
    assertTrue(missing.await(5000));
    assertFalse(missing.succeed);
    assertEquals(404, missing.data.getCode());
    assertEquals("missing", missing.data.getSrc());
  }

  @Test
  public void job4UnreachableServerFailsWithCodeMinusOne() throws Exception {
    Http http = initializedHttp();
    // Built before stopping, so it names a port that then refuses connections.
    String closed = url("/echo");
    mServer.stop(0);
    Result result = new Result();
    http.post(closed, "x", result);
    assertTrue(result.await(5000));
    assertFalse(result.succeed);
    // A failed connection reports code -1 together with succeed false.
    assertEquals(-1, result.data.getCode());
  }

  @Test
  public void job5LoggerLogsOnlyWhenDebuggable() {
    // Sets Security's static context directly; Logger is expected to check FLAG_DEBUGGABLE on this
    // context's application.
    Security.context = RuntimeEnvironment.getApplication();
    ApplicationInfo info = shadowOf(Security.context.getPackageManager())
        .getInternalMutablePackageInfo(Security.context.getPackageName()).applicationInfo;
    info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    Logger.d("shown");
    // Exactly 1 because ShadowLog starts empty in each test.
    assertEquals(1, ShadowLog.getLogsForTag("SecurityLog").size());
    info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    Logger.e("hidden");
    // Still 1: with the flag cleared, e() writes nothing.
    assertEquals(1, ShadowLog.getLogsForTag("SecurityLog").size());
  }

}
