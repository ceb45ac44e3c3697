/*
 * Each test builds its own Start, which launches MainActivity under Robolectric and sends calls
 * through the Cordova bridge. The test then compares the encoded result string and, for Email, the
 * intents the plugin started. A fresh Start per test means a fresh callback counter, so every
 * test's first call gets id 1.
 */
package ixvetix.blueant.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Locale;

import ixvetix.blueant.mobile.plugins.EmailPlugin;
import ixvetix.blueant.mobile.plugins.LanguagePlugin;
import ixvetix.blueant.mobile.plugins.VersionPlugin;
import ixvetix.blueant.mobile.plugins.WebServicePlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void startLoadsConfigPluginsAndLaunchPage() throws Exception {
    Start app = new Start();
    // The plugin manager comes from the web view that Start read out of CordovaActivity, and
    // getPlugin looks a plugin up by the same service name that exec passes.
    PluginManager plugins = app.view.getPluginManager();
    assertEquals(EmailPlugin.class, plugins.getPlugin("Email").getClass());
    assertEquals(LanguagePlugin.class, plugins.getPlugin("Language").getClass());
    assertEquals(VersionPlugin.class, plugins.getPlugin("Version").getClass());
    assertEquals(WebServicePlugin.class, plugins.getPlugin("WebService").getClass());
    assertEquals("file:///android_asset/www/index.html", app.view.getUrl());
  }

  /**
   * Takes the next started activity from the shadow, which must be a chooser wrapping an
   * ACTION_SEND mail intent; if nothing was started, getAction on null fails the test.
   */
  Intent mail(Start app) {
    Intent chooser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("message/rfc822", send.getType());
    return send;
  }

  @Test
  public void emailOpensChooserWithRecipientSubjectAndBody() throws Exception {
    Start app = new Start();
    // The leading 14 counts the characters after it: 3 for S01, 1 space, 6 for Email1, 1 space and
    // 3 for sOK.
    assertEquals("14 S01 Email1 sOK", app.exec("Email", "send", "[\"a@b.example\",\"Hello\",\"Body\"]"));
    Intent send = mail(app);
    assertArrayEquals(new String[] {"a@b.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));

    // This is the same Start, so the callback id is now Email2, and with no third argument no text
    // extra is set.
    assertEquals("14 S01 Email2 sOK", app.exec("Email", "send", "[\"a@b.example\",\"Hello\"]"));
    send = mail(app);
    assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertFalse(send.hasExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void languageIsTheDefaultLocales() throws Exception {
    // The locale is set before Start so the plugin sees it, and only the language part, de, comes
    // back.
    Locale.setDefault(Locale.GERMANY);
    assertEquals("17 S01 Language1 sde", new Start().exec("Language", "get", "[]"));
  }

  @Test
  public void versionIsNamePlusCodeFromManifest() throws Exception {
    assertEquals("20 S01 Version1 s2.1.34", new Start().exec("Version", "get", "[]"));
  }
}
