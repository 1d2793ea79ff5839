package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's accent colour, label and theme.
 */
final class ColorHelper {
	private ColorHelper() {
	}

	static int resolve(Context context) {
		return ThemeAttrs.colorAttr(context, R.attr.colorAccent);
	}

	/**
	 * The app's label, shared when nothing plays. The label is plain text, so the colour is not
	 * applied to it.
	 */
	static String resolveLabel(Context context, int color) {
		// The color argument plays no part in the result.
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label != null ? label.toString() : "";
	}

	/**
	 * The theme the screen was declared with, else the app's theme.
	 */
	static int getThemeId(Context context) {
		if (context instanceof Activity) {
			try {
				// getThemeResource() is 0 when the activity declares no theme. That, like a
				// NameNotFoundException, falls through to the app's theme.
				int themeId = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
				if (themeId != 0)
					return themeId;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		// May itself be 0 when the app declares no theme.
		return context.getApplicationInfo().theme;
	}
}
