/*
 * Cordova plugin that opens a URL in a browser tab through a plain view intent carrying Custom
 * Tabs extras, or reports whether a suitable browser exists. Both actions ask CustomTabsHelper for
 * a package name, and a null name turns into an error callback with an empty message.
 */
package com.prisara.ChromeCustomTabs;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeCustomTabs extends CordovaPlugin {

	private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

	private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		Log.d(cordova.getActivity().getApplication().getPackageName(),
				"CCT Action: " + action);
		// Actions are matched exactly and case-sensitively; any other action returns false, so
		// Cordova reports it as not handled and sends no callback.
		if (action.equals("show")) {
			showCustomTab(args, callbackContext);
			return true;
		}
		if (action.equals("isAvailable")) {
			isAvailable(callbackContext);
			return true;
		}
		return false;
	}

	public void showCustomTab(JSONArray args,
			final CallbackContext callbackContext) {
		String package_name = CustomTabsHelper
				.getPackageNameToUse(cordova.getActivity());
		
		Log.d(cordova.getActivity().getApplication().getPackageName(),
				"Chrome Package: " + package_name);
		if (package_name != null) {
			// Options come from the first argument: "url" names the page and an optional
			// "tintColor" sets the toolbar.
			JSONObject optionsData = args.optJSONObject(0);

			Uri uri = Uri.parse(optionsData.optString("url"));
			Log.d(cordova.getActivity().getApplication().getPackageName(), uri
					.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Pinning the package sends the intent to the browser CustomTabsHelper picked instead
			// of letting the system choose a handler.
			intent.setPackage(package_name);
			Bundle extras = new Bundle();
			// The session extra, even without a session, is what makes the browser open a custom tab.
			extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);

			if (optionsData.has("tintColor")) {
				// Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000"
				// gives 0xFFFF0000; a value it cannot parse throws IllegalArgumentException out of
				// this method before any callback is sent.
				intent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, Color.parseColor(optionsData.optString("tintColor")));
			}
			intent.putExtras(extras);
			cordova.getActivity().startActivity(intent);
			// Success only means the activity was started, not that the page loaded.
			callbackContext.success("");
		} else {
			callbackContext.error("");
		}
	}

	public void isAvailable(final CallbackContext callbackContext) {
		String package_name = CustomTabsHelper
				.getPackageNameToUse(cordova.getActivity());
		if (package_name == null) {
			callbackContext.error("");
		} else {
			callbackContext.success("");
		}
	}

}
