/*
 * Opens the platform's chooser for an email built from the first three arguments: recipient,
 * subject and body. It reports success once the chooser starts, not once mail is sent. The action
 * name is never read.
 */
package ixvetix.blueant.mobile.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EmailPlugin extends CordovaPlugin {
	
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("message/rfc822");
    try{
    	i.putExtra(Intent.EXTRA_EMAIL  , new String[]{args.getString(0)});
    	i.putExtra(Intent.EXTRA_SUBJECT, args.getString(1));
    	i.putExtra(Intent.EXTRA_TEXT   , args.getString(2));
    } catch (JSONException e) {
    	// A missing argument skips the extras from that one onward, but the chooser still opens.
    	e.printStackTrace();
    }
    try {
    	cordova.startActivityForResult(this, Intent.createChooser(i, "Send mail..."), 0);
    	callbackContext.success();
    } catch (ActivityNotFoundException ex) {
    	callbackContext.error(ex.getMessage());
    }
    return true;
  }
}
