/*
 * Answers any action with the app's version name and version code joined by a dot. For example,
 * name "2.1" and code 15 give "2.1.15".
 */
package ixvetix.blueant.mobile.plugins;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class VersionPlugin extends CordovaPlugin {
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
	PackageManager mgr = cordova.getActivity().getPackageManager();
	try {
		PackageInfo info = mgr.getPackageInfo(cordova.getActivity().getPackageName(), 0);
		PluginResult res = new PluginResult(PluginResult.Status.OK, info.versionName + "." + info.versionCode);
		callbackContext.sendPluginResult(res);		
	} catch (PackageManager.NameNotFoundException e) {
  		// If the package can't be looked up, an empty string is still sent with OK status, so
  		// callers must treat "" as unknown.
  		PluginResult res = new PluginResult(PluginResult.Status.OK, "");
  		callbackContext.sendPluginResult(res);
	}
  	return true;
  }
}
