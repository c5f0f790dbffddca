package com.prisara.ChromeCustomTabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds an installed browser that offers the Custom Tabs service.
 */
public class CustomTabsHelper {
	static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

	/**
	 * The package of a browser that opens http(s) urls and offers the Custom Tabs service, the
	 * default browser first; null when there is none.
	 */
	public static String getPackageNameToUse(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
		ResolveInfo defaultInfo = pm.resolveActivity(viewIntent, 0);
		String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null ? defaultInfo.activityInfo.packageName : null;

		List<String> supporting = new ArrayList<String>();
		for (ResolveInfo info : pm.queryIntentActivities(viewIntent, 0)) {
			Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
			serviceIntent.setPackage(info.activityInfo.packageName);
			if (pm.resolveService(serviceIntent, 0) != null) {
				supporting.add(info.activityInfo.packageName);
			}
		}
		if (defaultPackage != null && supporting.contains(defaultPackage)) {
			return defaultPackage;
		}
		return supporting.isEmpty() ? null : supporting.get(0);
	}
}
