package ixvetix.blueant.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, whose WebView runs no JavaScript, and does the page's part of
 * cordova.exec for each call in -Dcalls ("Service action [json args]", calls split by " | ").
 * Left out of the default test run: mvn test -Dtest=Start -Dcalls='...'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static final String CERT = "client.p12";
  MainActivity activity;
  CordovaWebView view;
  CordovaBridge bridge;
  int secret;
  int callbackId;

  /** Launches MainActivity, stores the client certificate as the page would, and gets the bridge secret as cordova.js does. */
  public Start() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    try (OutputStream out = activity.openFileOutput(CERT, 0)) {
      // The path is relative to the working directory, so this must run from the project root.
      out.write(Files.readAllBytes(Paths.get("stubs", CERT)));
    }
    // Neither field is reachable from this package, so both are read by reflection.
    view = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
    bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(view.getEngine());
    // gap_init makes the bridge hand out its secret. Every later jsExec must pass it or is
    // refused.
    secret = Integer.parseInt(bridge.promptOnJsPrompt(view.getUrl(), "", "gap_init:0"));
  }

  static Field field(Class<?> type, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** Runs one call through the bridge and returns its encoded results, e.g. "20 S01 Version1 s2.1.34". */
  public String exec(String service, String action, String args) throws Exception {
    // Callback ids are the service name plus a per-instance counter, e.g. Email1 then Email2. The
    // expected strings in the tests depend on this.
    return bridge.jsExec(secret, service, action, service + (++callbackId), args);
  }

  @Test
  public void run() throws Exception {
    for (String call : System.getProperty("calls", "").split(" \\| ")) {
      String[] part = call.trim().split(" ", 3);
      // Blank or one-word entries are skipped, including the single empty entry from an unset
      // -Dcalls.
      if (part.length < 2) continue;
      System.out.println(call + "\n  -> " + exec(part[0], part[1], part.length > 2 ? part[2] : "[]"));
      // This drains every activity the call started, so the next call prints only its own.
      for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
        Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  started " + i + (inner == null ? "" : " for " + inner + " " + inner.getExtras()));
      }
    }
  }
}
