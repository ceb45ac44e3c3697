/*
 * Answers any action with the default locale's language code, such as "en", as an OK result. The
 * arguments are never read.
 */
package ixvetix.blueant.mobile.plugins;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class LanguagePlugin extends CordovaPlugin {
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
  	String lang = Locale.getDefault().getLanguage();
  	PluginResult res = new PluginResult(PluginResult.Status.OK, lang);
  	callbackContext.sendPluginResult(res);
  	return true;
  }
}
