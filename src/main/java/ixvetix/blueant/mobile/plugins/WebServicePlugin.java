/*
 * Receives a SOAP call from the web layer, sends the XML body through WsClientHelper and returns
 * the response text or an error message. Arguments are read by position: URL, XML body,
 * certificate file, certificate password, optional proxy object and SOAP method name. The HTTP
 * client lives in WsClientHelper's static field and is shared across calls. A login body or any
 * failed request drops it, so the next request builds a fresh one.
 */
package ixvetix.blueant.mobile.plugins;

import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServicePlugin extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		String url = "";
		String xmlContent = "";
		String certPath = "";
		String certPassword = "";
		String method = "Login";
		JSONObject proxySettings = null;
		try {
			url = args.getString(0);
			System.out.println(url);
			xmlContent =  args.getString(1);
			// Dropping the client before a login lets this call's certificate and proxy take
			// effect, because they are read only when a client is built.
			if (xmlContent.contains("LoginRequestParameter")) {
				WsClientHelper.clearHttpClient();
			}
			certPath = args.getString(2);
			certPassword = args.getString(3);
			proxySettings = args.optJSONObject(4);
			method = args.getString(5);
			System.out.println(method);
		} catch(JSONException jsonEx) {
			// A missing or unreadable argument is reported as a JSON error, and no request is sent.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			return true;
		}
		// Both action names take the same path. Any other action returns false, but only after the
		// arguments have been read.
		if (action.equals("executeWSMethod") || action.equals("executeWSMethodSynch")){
			String result;
			WsClientHelper helper = new WsClientHelper(url, cordova, certPath, certPassword, proxySettings);
			try {
				result = helper.sendRequest(xmlContent, method);
			} catch (ClientProtocolException ex) {
				ex.printStackTrace();
				WsClientHelper.clearHttpClient();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getLocalizedMessage()));
				return true;
			} catch (UnknownHostException ex) {
				ex.printStackTrace();
				WsClientHelper.clearHttpClient();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getLocalizedMessage()));
				return true;
			} catch (ConnectTimeoutException ex) {
				ex.printStackTrace();
				WsClientHelper.clearHttpClient();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getLocalizedMessage()));
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				WsClientHelper.clearHttpClient();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getLocalizedMessage()));
				return true;
			}

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
			return true;
		}
		return false;
	}
}
